/*
 * Holds one parking-ticket reply read from JSON: stop and tariff ids, start and end times, plate,
 * cost, fee and payment data.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class ResultExtendParkingTicket(
    @Json(name = "id_sosta") val idSosta: Int?,
    @Json(name = "id_tariffa") val idTariffa: Int?,
    @Json(name = "dataora_inizio_sosta") val dataOraInizioSosta: String?,
    @Json(name = "dataora_fine_sosta") val dataOraFineSosta: String?,
    val targa: String?,
    val costo: Float?,
    val fee: Float?,
    @Json(name = "id_sistema_pagamento") val idSistemaPagamento: Int?,
    @Json(name = "auth_code") val authCode: String?,
    @Json(name = "bank_token") val bankToken: String?,
    @Json(name = "check_license_plate") val checkLicensePlate: Boolean?,
    @Json(name = "check_payment_pin") val checkPaymentPin: Boolean?,
    @Json(name = "terms_and_conditions") val termsAndConditions: String?,
    val VbV: Boolean?,
    val VbVUrl: String?
) : Serializable
