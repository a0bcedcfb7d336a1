package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import it.norrezo.android.parkappy.model.ResultGetCostoSosta

import response.ApiResponse

/**
 * executionTime is a nullable Float, so a missing or null time stays null instead of becoming
 * zero. message comes from "msg".
 */
@JsonClass(generateAdapter = true)
data class GetCostoSosta (
  @Json(name = "status") override val status: String,
  @Json(name = "code") val code: String?, // Nullable value
  @Json(name = "msg") override val message: String?, // Nullable value
  @Json(name = "executionTime") val executionTime: Float?, // float
  val results: ResultGetCostoSosta?
):ApiResponse() {
    // The names the screens read these values under.
    val result get() = results
}
