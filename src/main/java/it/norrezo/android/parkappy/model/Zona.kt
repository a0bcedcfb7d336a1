package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Moshi generates this class's adapter at build time. id_tariffa is the only required key: if it
 * is absent or null, parsing throws, while every other missing key becomes null. Java
 * serialization reaches every property, so AlertUtente must also be Serializable, and
 * tariffe_alternative nests further Zona objects to any depth.
 */
@JsonClass(generateAdapter = true)
data class Zona(
    @Json(name = "id_tariffa") val idTariffa: Int,
    @Json(name = "parent_id") val parentId: Int?,
    @Json(name = "id_seguente") val idSeguente: Int?,
    val nome: String?,
    @Json(name = "nome_breve") val nomeBreve: String?,
    @Json(name = "nome_zona_breve") val nomeZonaBreve: String?,
    @Json(name = "nome_sottozona_breve") val nomeSottozonaBreve: String?,
    val descrizione: String?,
    @Json(name = "descrizione_breve") val descrizioneBreve: String?,
    @Json(name = "id_comune") val idComune: Int?,
    @Json(name = "id_cliente") val idCliente: Int?,
    @Json(name = "id_tariffa_cliente") val idTariffaCliente: String?,
    val frazionabile: Int?,
    @Json(name = "sosta_contigua_giorni") val sostaContiguaGiorni: Int?,
    @Json(name = "sosta_contigua") val sostaContigua: Int?,
    @Json(name = "commissioni") val commissioni: String?,
    @Json(name = "commissione_richiesta") val commissioneRichiesta: Int?,
    val agevolazioni: String?,
    @Json(name = "tariffa_intervalli") val tariffaIntervalli: String?,
    @Json(name = "tariffa_oraria") val tariffaOraria: Float?,
    @Json(name = "tariffa_minuto") val tariffaMinuto: Double?,
    @Json(name = "pagamento_minimo") val pagamentoMinimo: Float?,
    @Json(name = "pagamento_massimo") val pagamentoMassimo: Float?,
    @Json(name = "sosta_minima_in_minuti") val sostaMinimaInMinuti: Int?,
    @Json(name = "sosta_massima_in_minuti") val sostaMassimaInMinuti: Int?,
    @Json(name = "fasce_FESTA") val fasceFesta: String?,
    @Json(name = "fasce_FESTA_SUCC") val fasceFestaSuccessiva: String?,
    @Json(name = "disclaimer_utente") val disclaimerUtente: String?,
    @Json(name = "alert_utente") val alertUtente: AlertUtente?,
    val active: Int?,
    @Json(name = "calcolo_remoto") val calcoloRemoto: Boolean?,
    @Json(name = "fasce_orarie") val fasceOrarie: Map<String, String>?,
    @Json(name = "tariffe_alternative") val tariffeAlternative: List<Zona>?
) : Serializable
