/*
 * Holds a subscription purchase reply as nullable values, so a key the JSON lacks or sets to null
 * arrives as null. ResultPurchaseSubscriptionJsonAdapter reads and writes it, and Serializable
 * marks it for Java serialization.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class ResultPurchaseSubscription(
    @Json(name = "id_pagamento")  val paymentId: String?,
    @Json(name = "id_sottoscrizione_abbonamento") val idSottoscrizioneAbbonamento: String?,
    @Json(name = "smart_checkout_url") val smartCheckoutURL: String?,
    @Json(name = "check_payment_pin") val checkPaymentPin: Boolean?,
    @Json(name = "check_license_plate") val checkLicensePlate: Boolean?,
    @Json(name = "terms_and_conditions") val termsAndConditions: String?,

    @Json(name = "id_abbonamento") val idAbbonamento: Int?,
    @Json(name = "data_inizio") val dataInizio: String?,
    @Json(name = "data_fine") val dataFine: String?,
    @Json(name = "data_emissione") val dataEmissione: String?,
    val targa: String?,
    val costo: Float?,
    val comune: String?,
    val tipologia: String?,

    val subscription: Subscription?
): Serializable
