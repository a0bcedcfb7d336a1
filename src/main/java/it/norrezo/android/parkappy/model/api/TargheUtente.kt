package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.parkappy.model.Targa
import response.ApiResponse

/**
 * Class mapping all the fields of the JSON response carrying the user's plates
 */
@JsonClass(generateAdapter = true)
data class TargheUtente(
    @Json(name = "status")
    override val status: String,
    @Json(name = "code")
    val code: String?,
    @Json(name = "msg")
    override val message: String?,
    val executionTime : Float?,
    val results : List<Targa>?
) : ApiResponse()
