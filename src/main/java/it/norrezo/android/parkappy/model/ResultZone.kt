/*
 * Holds a zone listing with server timestamp, date, executionTime and labelZona; Moshi maps the
 * snake_case keys through the @Json names, and zones returns the same list as zone.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import java.io.Serializable

@JsonClass(generateAdapter = true)
data class ResultZone(
    @Json(name = "server_timestamp")
    val serverTimestamp: String?,
    @Json(name = "server_date")
    val serverDate: String?,
    @Json(name = "executionTime")
    val executionTime: Float?,
    @Json(name = "label_zona")
    val labelZona: String?,
    val zone: List<Zona>?
) : Serializable {
    // The names the screens read these values under.
    val zones get() = zone
}
