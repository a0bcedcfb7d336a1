/*
 * Holds the reply to a request with a status, an optional code, a message read from "msg" and a
 * nullable flag read from check_license_plate.
 */
package it.norrezo.android.parkappy.model.api

import response.ApiResponse
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InserisciTargaUtente(
    @Json(name = "status")
    override val status: String,
    @Json(name = "code")
    val code: String?,
    @Json(name = "msg")
    override val message: String?,
    @Json(name = "check_license_plate")
    val checkLicensePlate: Boolean?
) : ApiResponse()
