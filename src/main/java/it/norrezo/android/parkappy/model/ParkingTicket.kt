/*
 * Holds one parking stay as exchanged in JSON, with @Json mapping snake_case keys such as id_sosta
 * and data_inizio_sosta to Kotlin names. When Moshi reads the object, the non-null properties such
 * as targa, zona and authCode must be present. The nullable ones, such as dataFineSosta, costo and
 * the *_fattura fields, may be absent. The read-only aliases at the end give second names to
 * existing fields and store nothing.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class ParkingTicket(@Json(name = "id_sosta")
                         val id: String,
                         @Json(name = "data_inizio_sosta")
                         val dataInizioSosta: String,
                         @Json(name = "data_fine_sosta")
                         val dataFineSosta: String?,
                         val fatturabile: Boolean,
                         val fatturato: Boolean?,
                         @Json(name = "id_fattura")
                         val idFattura: String?,
                         @Json(name = "status_fattura")
                         val statusFattura: String?,
                         @Json(name = "url_fattura")
                         val urlFattura: String?,
                         @Json(name = "error_fattura")
                         val errorFattura: String?,
                         val costo: Double?,
                         val fee: Double?,
                         @Json(name = "in_corso")
                         val inCorso: Boolean?,
                         val targa: String,
                         val zona: String,
                         val descrizione: String,
                         val comune: String,
                         @Json(name = "auth_code")
                         val authCode: String,
                         @Json(name = "id_sistema_pagamento")
                         val idSistemaPagamento: String?,
                         @Json(name = "id_tariffa")
                         val idTariffa: String,
                         @Json(name = "identificativo_sosta")
                         val identificativoSosta: String) : Serializable {
    // The names the screens read these values under.
    val startDate get() = dataInizioSosta
    // endDate keeps the nullable type of dataFineSosta, so readers must handle it being null.
    val endDate get() = dataFineSosta
    val fareId get() = idTariffa
    // price returns costo only; fee is a separate field and is not added in.
    val price get() = costo
    // paymentMethodId may be null, just like idSistemaPagamento.
    val paymentMethodId get() = idSistemaPagamento
}
