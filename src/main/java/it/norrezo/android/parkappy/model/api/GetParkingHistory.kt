/*
 * Holds one decoded parking-history response: a required status, an optional code and message, an
 * optional execution time, and an optional list of ParkingTicket entries, which screens read
 * through history.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.parkappy.model.ParkingTicket
import response.ApiResponse

@JsonClass(generateAdapter = true)
data class GetParkingHistory(
    @Json(name = "status") override val status: String,
    @Json(name = "code") val code: String?,
    @Json(name = "msg") override val message: String?,
    val executionTime: Float?,
    val results: List<ParkingTicket>?
): ApiResponse() {
    // The names the screens read these values under.
    val history get() = results
}
