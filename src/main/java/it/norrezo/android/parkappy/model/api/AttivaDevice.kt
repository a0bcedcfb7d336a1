/*
 * Response model in which the JSON key msg maps to message; only status is required, and code and
 * message may be absent or null.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponse

@JsonClass(generateAdapter = true)
data class AttivaDevice(
    @Json(name = "status") override val status: String,
    @Json(name = "code") val code: String?,
    @Json(name = "msg") override val message: String?
) : ApiResponse()
