/*
 * Holds one decoded reply: action name, status, an optional code and message shared with
 * ApiResponseData, and an optional list of strings under the JSON key services.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponseData

@JsonClass(generateAdapter = true)
data class UserServices(
    @Json(name = "api_action")
    val apiAction: String,

    @Json(name = "status")
    override val status: String,

    @Json(name = "code")
    override val code: String?,

    @Json(name = "message")
    override val message: String?,

    @Json(name = "services")
    val services: List<String>?
) : ApiResponseData()
