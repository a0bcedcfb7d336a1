/*
 * Models a JSON reply with a required status and optional code and message, each read from the key
 * with the same name.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponse

@JsonClass(generateAdapter = true)
data class DeleteUser(
        @Json(name = "status") override val status: String,
        @Json(name = "code") val code: String?,
        @Json(name = "message") override val message: String?
) : ApiResponse()
