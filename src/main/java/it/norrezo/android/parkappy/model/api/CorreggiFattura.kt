/*
 * Models a JSON reply with a required status, an optional code and an optional message, where the
 * message is read from the key msg.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponse

@JsonClass(generateAdapter = true)
data class CorreggiFattura(
        @Json(name = "status") override val status: String,
        @Json(name = "code") val code: String?,
        @Json(name = "msg") override val message: String?
) : ApiResponse()
