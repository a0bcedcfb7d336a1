package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.parkappy.model.ResultPurchaseSubscription
import response.ApiResponse

/**
 * Reply to purchaseSubscription, shaped like PurchaseParkingTicket. Only status is required.
 */
@JsonClass(generateAdapter = true)
data class PurchaseSubscription(
  @Json(name = "status")
  override val status: String,
  @Json(name = "code")
  val code: String?,
  @Json(name = "msg")
  override val message: String?,
  @Json(name = "payment_status")
  val paymentStatus: String?,
  val results: ResultPurchaseSubscription?
) : ApiResponse()
