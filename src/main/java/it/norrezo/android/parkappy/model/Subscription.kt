/*
 * Carries one subscription record read from JSON: every field is nullable, date fields such as
 * dataInizio and dataFine stay raw strings, and costo is the only numeric field.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import java.io.Serializable

@JsonClass(generateAdapter = true)
data class Subscription(
    @Json(name = "id_abbonamento")
    val idAbbonamento: String?,
    @Json(name = "id_sottoscrizione_abbonamento")
    val idSottoscrizioneAbbonamento: String?,
    @Json(name = "data_emissione")
    val dataEmissione: String?,
    @Json(name = "data_inizio")
    val dataInizio: String?,
    @Json(name = "data_fine")
    val dataFine: String?,
    val targa: String?,
    val comune: String?,
    val costo: Double?,
    val tipologia: String?,
    val descrizione: String?,
) : Serializable
