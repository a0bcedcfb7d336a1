/*
 * Response model for a reply that carries acceptance requests: the @Json names map the snake_case
 * keys, and status, code and message implement ApiResponseData's members.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.parkappy.model.AcceptanceRequest
import response.ApiResponseData

@JsonClass(generateAdapter = true)
data class AcceptanceRequests(
    @Json(name = "api_action") val apiAction: String,
    @Json(name = "status") override val status: String,
    @Json(name = "code") override val code: String?,
    @Json(name = "message") override val message: String?,
    @Json(name = "acceptance_requests") val acceptanceRequests: List<AcceptanceRequest>?
) : ApiResponseData()
