package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.parkappy.model.ResultStopParkingTicket
import response.ApiResponse

/**
 * Class mapping all the fields of the JSON response to a stop parking ticket request
 */
@JsonClass(generateAdapter = true)
data class StopParkingTicket(
  @Json(name = "status")
  override val status: String,
  @Json(name = "code")
  val code: String?,
  @Json(name = "msg")
  override val message: String?,
  val results : ResultStopParkingTicket?
) : ApiResponse()
