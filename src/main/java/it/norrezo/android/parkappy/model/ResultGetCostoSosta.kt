/*
 * Holds a parking-cost reply read from JSON and exposes some of its values under a second set of
 * names.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class ResultGetCostoSosta(
    val status: String?,
    @Json(name = "id_tariffa") val idTariffa: Int?,
    @Json(name = "tipo_tariffa") val tipoTariffa: String?,
    @Json(name = "error_msg") val errorMessage: String?,
    @Json(name = "dataora_inizio_sosta") val dataOraInizioSosta: String?,
    @Json(name = "pagato_fino") val pagatoFino: String?,
    val costo: Float?,
    val fee: Float?,
    val amount: Int?,
    val fascePaganti: Map<String, String>?
) : Serializable {
    // The names the screens read these values under.
    val cost get() = costo
    /**
     * Each of these getters reads the same stored value, so both names always agree; endDateTime
     * is pagatoFino and chargedMinutes is amount.
     */
    val endDateTime get() = pagatoFino
    val chargedMinutes get() = amount
    val intervals get() = fascePaganti
}
