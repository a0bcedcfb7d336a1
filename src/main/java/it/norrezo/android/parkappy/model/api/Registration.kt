package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponseData

/**
 * Reply to register; token is the new session token. Only api_action and status are required.
 */
@JsonClass(generateAdapter = true)
data class Registration(
    @Json(name = "api_action")
    val apiAction: String,
    override val status: String,
    override val code: String?,
    override val message: String?,
    val token: String?
) : ApiResponseData()
