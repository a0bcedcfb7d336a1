package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponseData

/**
 * Class mapping all the fields of the JSON response to a password reset request
 */
@JsonClass(generateAdapter = true)
data class RequestResetPassword(
  @Json(name = "api_action")
  val apiAction: String,
  override val status: String,
  override val code: String?,
  override val message: String?
) : ApiResponseData()
