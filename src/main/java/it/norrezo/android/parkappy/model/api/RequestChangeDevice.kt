package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponseData

/**
 * Reply to requestChangeDevice, shaped like PermitChangeDevice: change_device decodes generically
 * (a Map with numbers as Double).
 */
@JsonClass(generateAdapter = true)
data class RequestChangeDevice(
    @Json(name = "api_action")
    val apiAction: String,
    override val status: String,
    override val code: String?,
    override val message: String?,
    @Json(name = "change_device")
    val changeDevice: Any?
) : ApiResponseData()
