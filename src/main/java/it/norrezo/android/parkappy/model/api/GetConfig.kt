package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import it.norrezo.android.parkappy.model.Config

import response.ApiResponse

@JsonClass(generateAdapter = true)
data class GetConfig (
  @Json(name = "status") override val status: String,
  @Json(name = "code") val code: String?,
  @Json(name = "msg") override val message: String?,
  val results: Config?
) : ApiResponse()
