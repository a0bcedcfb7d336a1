/*
 * Response model with a required api_action; status, code and message carry no @Json names, so
 * their JSON keys are the property names themselves.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponseData

@JsonClass(generateAdapter = true)
data class ClearChangeDevice(
    @Json(name = "api_action") val apiAction: String,
    override val status: String,
    override val code: String?,
    override val message: String?,
) : ApiResponseData()
