/*
 * Holds one decoded zone response: a required status string, an optional code and message, and an
 * optional list of coordinate strings.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponse

@JsonClass(generateAdapter = true)
data class GetKMLZona(
    @Json(name = "status") override val status: String,
    @Json(name = "code") val code: String?,
    @Json(name = "msg") override val message: String?,
    val coordinates: List<String>?
): ApiResponse()
