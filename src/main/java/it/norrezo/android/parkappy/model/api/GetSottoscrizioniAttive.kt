/*
 * Holds one decoded response listing active subscriptions: a required status, an optional code and
 * message, and an optional list of Subscription results.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.parkappy.model.Subscription
import response.ApiResponse

@JsonClass(generateAdapter = true)
data class GetSottoscrizioniAttive(
    @Json(name = "status") override val status: String,
    @Json(name = "code") val code: String?,
    @Json(name = "msg") override val message: String?,
    val results: List<Subscription>?
): ApiResponse()
