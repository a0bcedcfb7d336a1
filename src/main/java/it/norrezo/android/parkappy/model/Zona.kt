/*
 * Holds one parking tariff zone as decoded from JSON by Moshi, reading each @Json-named property
 * from the key given in its annotation and each other property from its own name. Almost every
 * property is nullable, so a key that is absent or null gives null rather than an error.
 * Alternative tariffs nest as further Zona objects of the same shape. Being Serializable, a
 * decoded zone can be written with Java serialization.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Moshi's generated adapter rejects input whose id_tariffa is missing or null, because idTariffa
 * is the only non-null property.
 */
@JsonClass(generateAdapter = true)
data class Zona(
    @Json(name = "id_tariffa") val idTariffa: Int,
    @Json(name = "parent_id") val parentId: Int?,
    @Json(name = "id_seguente") val nextId: Int?,
    val nome: String?,
    @Json(name = "nome_breve") val shortName: String?,
    @Json(name = "nome_zona_breve") val zoneShortName: String?,
    @Json(name = "nome_sottozona_breve") val subZoneShortName: String?,
    val description: String?,
    @Json(name = "descrizione_breve") val shortDescription: String?,
    @Json(name = "id_comune") val municipalityId: Int?,
    @Json(name = "id_cliente") val customerId: Int?,
    @Json(name = "id_tariffa_cliente") val customerTariffId: String?,
    val divisible: Int?,
    @Json(name = "sosta_contigua_giorni") val contiguousStayDays: Int?,
    @Json(name = "sosta_contigua") val contiguousStay: Int?,
    @Json(name = "commissioni") val commissions: String?,
    @Json(name = "commissione_richiesta") val commissionRequired: Int?,
    val discounts: String?,
    @Json(name = "tariffa_intervalli") val tariffIntervals: String?,
    @Json(name = "tariffa_oraria") val tariffaOraria: Float?,
    @Json(name = "tariffa_minuto") val tariffaMinuto: Double?,
    @Json(name = "pagamento_minimo") val minimumPayment: Float?,
    @Json(name = "pagamento_massimo") val maximumPayment: Float?,
    @Json(name = "sosta_minima_in_minuti") val minimumStayMinutes: Int?,
    @Json(name = "sosta_massima_in_minuti") val maximumStayMinutes: Int?,
    @Json(name = "fasce_FESTA") val holidayBands: String?,
    @Json(name = "fasce_FESTA_SUCC") val holidayNextBands: String?,
    @Json(name = "disclaimer_utente") val userDisclaimer: String?,
    @Json(name = "alert_utente") val alertUtente: AlertUtente?,
    val active: Int?,
    @Json(name = "calcolo_remoto") val calcoloRemoto: Boolean?,
    @Json(name = "fasce_orarie") val fasceOrarie: Map<String, String>?,
    @Json(name = "tariffe_alternative") val tariffeAlternative: List<Zona>?
) : Serializable {
    // The names the screens read these values under.
    val name get() = nome
    // These getters have no backing fields, so they play no part in equals, hashCode, copy or Java
    // serialization; each one just returns a stored property.
    val tariffId get() = idTariffa
    val mainZoneId get() = parentId
    val label get() = shortName
    val subzoneName get() = subZoneShortName
    val code get() = customerTariffId
    val notice get() = userDisclaimer
    val userAlert get() = alertUtente
    val freeParkingRule get() = discounts
    val serverPricing get() = calcoloRemoto
    val clientId get() = customerId
    // amount returns the minimum payment, not the hourly or per-minute rate.
    val amount get() = minimumPayment
    val alternativePrices get() = tariffeAlternative
    // This getter and alternativePrices both return the same list.
    val alternativeTariffs get() = tariffeAlternative
    val hourlyRate get() = tariffaOraria
    val minuteRate get() = tariffaMinuto
    val timeBands get() = fasceOrarie
}
