/*
 * Describes the JSON result of a ticket purchase, with every field nullable. The @Json names give
 * the snake_case keys, and properties without one, such as orderCode, costo and sosta, use their
 * own name as the key.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Moshi finds the adapter for a class marked this way by loading
 * ResultPurchaseParkingTicketJsonAdapter from the same package. Java serialization of an instance
 * with a non-null sosta also needs ParkingTicket to be Serializable.
 */
@JsonClass(generateAdapter = true)
data class ResultPurchaseParkingTicket(
        val orderCode: Long?,
        @Json(name = "id_pagamento")        val paymentId: String?,
        @Json(name = "id_sosta")            val idSosta: String?,
        @Json(name = "smart_checkout_url")  val smartCheckoutURL: String?,
        @Json(name = "check_payment_pin")   val checkPaymentPin: Boolean?,
        @Json(name = "terms_and_conditions") val termsAndConditions: String?,
        @Json(name = "check_license_plate") val checkLicensePlate: Boolean?,
        @Json(name = "dataora_inizio_sosta") val dataOraInizioSosta: String?,
        @Json(name = "dataora_fine_sosta")  val dataOraFineSosta: String?,
        val costo: String?,
        val fee: String?,
        @Json(name = "auth_code")           val authCode: String?,
        val targa: String?,
        @Json(name = "id_sistema_pagamento") val idSistemaPagamento: Int?,
        @Json(name = "id_tariffa")          val idTariffa: Int?,
        val sosta: ParkingTicket?
) : Serializable {
    // The names the screens read these values under.
    val smartCheckoutUrl get() = smartCheckoutURL
}
