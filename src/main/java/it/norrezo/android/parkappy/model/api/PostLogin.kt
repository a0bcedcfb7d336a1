/*
 * Login response with eight fields. change_device and user_data are untyped Any?, and locked_until
 * and current_timestamp are nullable Int. Only api_action and status are non-null.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponseData

@JsonClass(generateAdapter = true)
public data class PostLogin(
  @Json(name = "api_action")
  public val apiAction: String,
  public override val status: String,
  public override val code: String?,
  public override val message: String?,
  @Json(name = "change_device")
  public val changeDevice: Any?,
  @Json(name = "user_data")
  public val userData: Any?,
  @Json(name = "locked_until")
  public val lockedUntil: Int?,
  @Json(name = "current_timestamp")
  public val currentTimestamp: Int?,
) : ApiResponseData()
