package it.norrezo.android.parkappy.model.api

import response.ApiResponseData
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Data Class representing an API response
 *
 * @property status   the result of the operation
 * @property code     the result error code
 * @property message  the result message
 */
@JsonClass(generateAdapter = true)
data class Logout(      // API response
    @Json(name = "api_action")
    val apiAction: String,
    override val status: String,   // ApiResponseData
    override val code: String?,    // ApiResponseData
    override val message: String?, // ApiResponseData
) : ApiResponseData()
