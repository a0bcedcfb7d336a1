/*
 * Response with the fields api_action and change_device, plus status, code and message, which it
 * overrides from ApiResponseData. change_device stays untyped as Any?.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponseData

@JsonClass(generateAdapter = true)
public data class PermitChangeDevice(
  @Json(name = "api_action")
  public val apiAction: String,
  public override val status: String,
  public override val code: String?,
  public override val message: String?,
  @Json(name = "change_device")
  public val changeDevice: Any?,
) : ApiResponseData()
