/*
 * Holds a status reply with an optional code, a message read from "msg" and a zone result read
 * from the JSON key that matches its property name.
 */
package it.norrezo.android.parkappy.model.api

import response.ApiResponse
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.parkappy.model.ResultZona

@JsonClass(generateAdapter = true)
data class GetZona(
    @Json(name = "status")
    override val status: String,
    @Json(name = "code")
    val code: String?,
    @Json(name = "msg")
    override val message: String?,
    val results: ResultZona?
) : ApiResponse() {
    // The names the screens read these values under.
    val result get() = results
}
