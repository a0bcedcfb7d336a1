/*
 * Holds four values read from JSON. maxData and regole are required strings, tariffa and
 * descrizioneTariffa may be absent, and descrizione returns descrizioneTariffa.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class MetaAbbonamento(
    @Json(name = "max_data") val maxData: String,
    val regole: String,
    val tariffa: String?,
    @Json(name = "descrizione_tariffa") val descrizioneTariffa: String?,
) : Serializable {
    // The names the screens read these values under.
    val descrizione get() = descrizioneTariffa
}
