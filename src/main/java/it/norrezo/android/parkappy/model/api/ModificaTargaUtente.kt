package it.norrezo.android.parkappy.model.api

import response.ApiResponse
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Data Class to be returned from the server
 *
 * @property status   the result of the operation
 * @property code     the result error code
 */
@JsonClass(generateAdapter = true)
data class ModificaTargaUtente(    // API response
    @Json(name = "status")
    override val status: String,
    @Json(name = "code")
    val code: String?,
    @Json(name = "msg")
    override val message: String?,    // ApiResponse
    @Json(name = "check_license_plate")
    val checkLicensePlate: Boolean?,
) : ApiResponse()
