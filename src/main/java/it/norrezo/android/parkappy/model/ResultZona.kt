/*
 * Holds a reply with server timestamp and date strings, the comune id and name, a Zona, a list of
 * string-keyed maps of neighboring Zona values, and MarkerInfo, all nullable.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class ResultZona(
        @Json(name = "server_timestamp") val serverTimestamp: String?,
        @Json(name = "server_date") val serverDate: String?,
        @Json(name = "id_comune") val idComune: Int?,
        @Json(name = "nome_comune") val nomeComune: String?,
        val zona: Zona?,
        @Json(name = "zone_limitrofe") val zoneLimitrofe: List<Map<String, Zona>>?,
        val markerInfo: MarkerInfo?
): Serializable {
    // The names the screens read these values under.
    val zone get() = zona
    /**
     * Returns the same list as zoneLimitrofe, so it is null when the JSON had no zone_limitrofe
     * key.
     */
    val neighboringZones get() = zoneLimitrofe
    val comuneId get() = idComune
    val comuneName get() = nomeComune
}
