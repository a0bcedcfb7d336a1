/*
 * Holds one payment method decoded from JSON, with @Json mapping keys such as zorder onto order.
 * comune returns idComune under a second name, and the class is Serializable.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class PaymentMethod(
    @Json(name = "id_sistema_pagamento")
    val idSistemaPagamento: Int,
    @Json(name = "id_comune")
    val idComune: String?,
    val descrizione: String?,
    @Json(name = "zorder")
    val order: Int?,
    val default: Int?,
    val type: String?,
    @Json(name = "pin_request")
    val pinRequest: Int?
) : Serializable {
    // The names the screens read these values under.
    val comune get() = idComune
}
