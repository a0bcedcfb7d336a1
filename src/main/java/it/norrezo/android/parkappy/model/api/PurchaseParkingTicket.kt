/*
 * Response model extending ApiResponse. The JSON key msg fills message, and status is required.
 * code, payment_status and results are nullable, and here code is a plain property rather than an
 * override.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.parkappy.model.ResultPurchaseParkingTicket
import response.ApiResponse

@JsonClass(generateAdapter = true)
public data class PurchaseParkingTicket(
  @Json(name = "status")
  public override val status: String,
  @Json(name = "code")
  public val code: String?,
  @Json(name = "msg")
  public override val message: String?,
  @Json(name = "payment_status")
  public val paymentStatus: String?,
  public val results: ResultPurchaseParkingTicket?,
) : ApiResponse()
