/*
 * Holds one decoded timestamp response: a required status, an optional code and message, and
 * results kept as an untyped map from string keys to values.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponse

@JsonClass(generateAdapter = true)
data class GetTimestamp(
    @Json(name = "status") override val status: String,
    @Json(name = "code") val code: String?,
    @Json(name = "msg") override val message: String?,
    val results: Map<String, Any>?
): ApiResponse()
