/*
 * Converts a Zona to and from a JSON object whose keys are snake_case Italian names such as
 * id_tariffa and tariffe_alternative. The constructor asks the supplied Moshi for one delegate
 * adapter per value type, and fromJson and toJson share those delegates and the options key table.
 * fromJson collects each recognized key into a local and builds the Zona only after the whole
 * object is read, while toJson names all 33 keys in a fixed order. Only id_tariffa is required;
 * every other property may be absent or null.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter for [Zona].
 */
@Suppress("unused")
class ZonaJsonAdapter(moshi: Moshi) : JsonAdapter<Zona>() {
    /**
     * A key's position in this list is the index selectName returns, and the when in fromJson
     * dispatches on those indices. A new key must therefore be appended with a matching branch, or
     * every later branch renumbered; for example "nome" sits at index 3 and feeds the nome local.
     * Matching is exact and case-sensitive, so an input key "fasce_festa" would not match
     * "fasce_FESTA" and would be skipped.
     */
    private val options = JsonReader.Options
        .of(
            "id_tariffa",
            "parent_id",
            "id_seguente",
            "nome",
            "nome_breve",
            "nome_zona_breve",
            "nome_sottozona_breve",
            "descrizione",
            "descrizione_breve",
            "id_comune",
            "id_cliente",
            "id_tariffa_cliente",
            "frazionabile",
            "sosta_contigua_giorni",
            "sosta_contigua",
            "commissioni",
            "commissione_richiesta",
            "agevolazioni",
            "tariffa_intervalli",
            "tariffa_oraria",
            "tariffa_minuto",
            "pagamento_minimo",
            "pagamento_massimo",
            "sosta_minima_in_minuti",
            "sosta_massima_in_minuti",
            "fasce_FESTA",
            "fasce_FESTA_SUCC",
            "disclaimer_utente",
            "alert_utente",
            "active",
            "calcolo_remoto",
            "fasce_orarie",
            "tariffe_alternative"
        )

    /**
     * Built from the primitive Int class, whose Moshi adapter is not null-safe, so a JSON null for
     * id_tariffa fails during the read. In every adapter call here, the last argument names the
     * property in Moshi's lookup error messages.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "idTariffa")
    /**
     * javaObjectType gives the boxed Integer type, whose adapter returns null for a JSON null.
     * This one instance serves every optional integer key, from parent_id to active.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "parentId")
    /**
     * Shared by all optional string keys; Moshi's String adapter yields null for a JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "nome")
    /**
     * Used for tariffa_oraria, pagamento_minimo and pagamento_massimo, whose values are narrowed
     * to Float and keep roughly seven significant digits. tariffa_minuto goes through the Double
     * adapter instead.
     */
    private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType, emptySet(), "tariffaOraria")
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "tariffaMinuto")
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "calcoloRemoto")
    /**
     * The nested alert_utente object is handed to whatever adapter this Moshi instance supplies
     * for AlertUtente.
     */
    private val nullableAlertUtenteAdapter: JsonAdapter<AlertUtente?> = moshi.adapter(AlertUtente::class.java, emptySet(), "alertUtente")
    /**
     * Types.newParameterizedType builds the Map<String, String> type at runtime so Moshi can look
     * up a map adapter. fasce_orarie must therefore be a JSON object whose values are strings.
     */
    private val nullableMapOfStringAdapter = moshi.adapter<Map<String, String>?>(
        Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
        emptySet(), "fasceOrarie"
    )
    /**
     * Each element of tariffe_alternative is itself a Zona, so decoding nests as deep as the JSON
     * does.
     */
    private val nullableListOfZonaAdapter = moshi.adapter<List<Zona>?>(
        Types.newParameterizedType(List::class.java, Zona::class.java),
        emptySet(), "tariffeAlternative"
    )

    /**
     * Fixed label returned when the adapter itself is printed.
     */
    override fun toString(): String = "GeneratedJsonAdapter(Zona)"

    /**
     * Reads one JSON object. Each key is matched against options, and its value is decoded into
     * the matching local; unknown keys are skipped. Key order in the input does not matter, and a
     * repeated key keeps its last value. Worked case: {"id_tariffa":5,"extra":1,"nome":null} sets
     * idTariffa to 5, skips extra and leaves nome null, giving a Zona with id 5 and every other
     * property null.
     */
    override fun fromJson(reader: JsonReader): Zona {
        // Every local starts as null, so after the loop null means either an absent key or an
        // explicit JSON null; only idTariffa tells the two apart, through the two checks below.
        var idTariffa: Int? = null
        // Holds parent_id and is passed to the constructor as parentId.
        var parent: Int? = null
        // Holds id_seguente and becomes nextId.
        var idSeguente: Int? = null
        var nome: String? = null
        var nomeBreve: String? = null
        var nomeZonaBreve: String? = null
        var nomeSottozonaBreve: String? = null
        var descrizione: String? = null
        var descrizioneBreve: String? = null
        var idComune: Int? = null
        var idCliente: Int? = null
        var idTariffaCliente: String? = null
        var frazionabile: Int? = null
        var sostaContiguaGiorni: Int? = null
        var sostaContigua: Int? = null
        var commissioni: String? = null
        var commissioneRichiesta: Int? = null
        var agevolazioni: String? = null
        var tariffaIntervalli: String? = null
        var tariffaOraria: Float? = null
        var tariffaMinuto: Double? = null
        var pagamentoMinimo: Float? = null
        var pagamentoMassimo: Float? = null
        var sostaMinimaMinuti: Int? = null
        var sostaMassimaMinuti: Int? = null
        var fasceFesta: String? = null
        var fasceFestaSucc: String? = null
        var disclaimerUtente: String? = null
        var alertUtente: AlertUtente? = null
        var active: Int? = null
        var calcoloRemoto: Boolean? = null
        var fasceOrarie: Map<String, String>? = null
        var tariffeAlternative: List<Zona>? = null
        // Fails unless the next token opens an object, for instance when the payload is a JSON
        // array.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // The elvis throw reports a null id_tariffa together with the reader's current
                // path.
                0 -> idTariffa = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("idTariffa", "id_tariffa", reader)
                1 -> parent = nullableIntAdapter.fromJson(reader)
                2 -> idSeguente = nullableIntAdapter.fromJson(reader)
                3 -> nome = nullableStringAdapter.fromJson(reader)
                4 -> nomeBreve = nullableStringAdapter.fromJson(reader)
                5 -> nomeZonaBreve = nullableStringAdapter.fromJson(reader)
                6 -> nomeSottozonaBreve = nullableStringAdapter.fromJson(reader)
                7 -> descrizione = nullableStringAdapter.fromJson(reader)
                8 -> descrizioneBreve = nullableStringAdapter.fromJson(reader)
                9 -> idComune = nullableIntAdapter.fromJson(reader)
                10 -> idCliente = nullableIntAdapter.fromJson(reader)
                11 -> idTariffaCliente = nullableStringAdapter.fromJson(reader)
                12 -> frazionabile = nullableIntAdapter.fromJson(reader)
                13 -> sostaContiguaGiorni = nullableIntAdapter.fromJson(reader)
                14 -> sostaContigua = nullableIntAdapter.fromJson(reader)
                15 -> commissioni = nullableStringAdapter.fromJson(reader)
                16 -> commissioneRichiesta = nullableIntAdapter.fromJson(reader)
                17 -> agevolazioni = nullableStringAdapter.fromJson(reader)
                18 -> tariffaIntervalli = nullableStringAdapter.fromJson(reader)
                19 -> tariffaOraria = nullableFloatAdapter.fromJson(reader)
                20 -> tariffaMinuto = nullableDoubleAdapter.fromJson(reader)
                21 -> pagamentoMinimo = nullableFloatAdapter.fromJson(reader)
                22 -> pagamentoMassimo = nullableFloatAdapter.fromJson(reader)
                23 -> sostaMinimaMinuti = nullableIntAdapter.fromJson(reader)
                24 -> sostaMassimaMinuti = nullableIntAdapter.fromJson(reader)
                25 -> fasceFesta = nullableStringAdapter.fromJson(reader)
                26 -> fasceFestaSucc = nullableStringAdapter.fromJson(reader)
                27 -> disclaimerUtente = nullableStringAdapter.fromJson(reader)
                28 -> alertUtente = nullableAlertUtenteAdapter.fromJson(reader)
                29 -> active = nullableIntAdapter.fromJson(reader)
                30 -> calcoloRemoto = nullableBooleanAdapter.fromJson(reader)
                31 -> fasceOrarie = nullableMapOfStringAdapter.fromJson(reader)
                32 -> tariffeAlternative = nullableListOfZonaAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards the whole value, nested objects and arrays included.
                    // selectName leaves an unmatched name unconsumed, which is why skipName has to
                    // run first.
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace, leaving the reader just past this object for the caller.
        reader.endObject()
        // Construction waits until the object is fully read because keys may arrive in any order.
        // If id_tariffa never appeared, Moshi's missing-property error names both idTariffa and
        // id_tariffa.
        return Zona(
            idTariffa = idTariffa ?: throw Util.missingProperty("idTariffa", "id_tariffa", reader),
            parentId = parent,
            nextId = idSeguente,
            nome = nome,
            shortName = nomeBreve,
            zoneShortName = nomeZonaBreve,
            subZoneShortName = nomeSottozonaBreve,
            description = descrizione,
            shortDescription = descrizioneBreve,
            municipalityId = idComune,
            customerId = idCliente,
            customerTariffId = idTariffaCliente,
            divisible = frazionabile,
            contiguousStayDays = sostaContiguaGiorni,
            contiguousStay = sostaContigua,
            commissions = commissioni,
            commissionRequired = commissioneRichiesta,
            discounts = agevolazioni,
            tariffIntervals = tariffaIntervalli,
            tariffaOraria = tariffaOraria,
            tariffaMinuto = tariffaMinuto,
            minimumPayment = pagamentoMinimo,
            maximumPayment = pagamentoMassimo,
            minimumStayMinutes = sostaMinimaMinuti,
            maximumStayMinutes = sostaMassimaMinuti,
            holidayBands = fasceFesta,
            holidayNextBands = fasceFestaSucc,
            userDisclaimer = disclaimerUtente,
            alertUtente = alertUtente,
            active = active,
            calcoloRemoto = calcoloRemoto,
            fasceOrarie = fasceOrarie,
            tariffeAlternative = tariffeAlternative
        )
    }

    /**
     * Writes a single object, with keys in the options order. A null Zona is rejected outright;
     * callers that need null output must wrap the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: Zona?) {
        // The String, number and Boolean adapters write a JSON null for a null property. With the
        // writer's serializeNulls off, which is the default, Moshi drops that key together with
        // its null, so a Zona with id 5 and everything else null comes out as {"id_tariffa":5}.
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("id_tariffa")
        intAdapter.toJson(writer, value.idTariffa)
        writer.name("parent_id")
        nullableIntAdapter.toJson(writer, value.parentId)
        writer.name("id_seguente")
        nullableIntAdapter.toJson(writer, value.nextId)
        writer.name("nome")
        nullableStringAdapter.toJson(writer, value.nome)
        writer.name("nome_breve")
        nullableStringAdapter.toJson(writer, value.shortName)
        writer.name("nome_zona_breve")
        nullableStringAdapter.toJson(writer, value.zoneShortName)
        writer.name("nome_sottozona_breve")
        nullableStringAdapter.toJson(writer, value.subZoneShortName)
        writer.name("descrizione")
        nullableStringAdapter.toJson(writer, value.description)
        writer.name("descrizione_breve")
        nullableStringAdapter.toJson(writer, value.shortDescription)
        writer.name("id_comune")
        nullableIntAdapter.toJson(writer, value.municipalityId)
        writer.name("id_cliente")
        nullableIntAdapter.toJson(writer, value.customerId)
        writer.name("id_tariffa_cliente")
        nullableStringAdapter.toJson(writer, value.customerTariffId)
        writer.name("frazionabile")
        nullableIntAdapter.toJson(writer, value.divisible)
        writer.name("sosta_contigua_giorni")
        nullableIntAdapter.toJson(writer, value.contiguousStayDays)
        writer.name("sosta_contigua")
        nullableIntAdapter.toJson(writer, value.contiguousStay)
        writer.name("commissioni")
        nullableStringAdapter.toJson(writer, value.commissions)
        writer.name("commissione_richiesta")
        nullableIntAdapter.toJson(writer, value.commissionRequired)
        writer.name("agevolazioni")
        nullableStringAdapter.toJson(writer, value.discounts)
        writer.name("tariffa_intervalli")
        nullableStringAdapter.toJson(writer, value.tariffIntervals)
        writer.name("tariffa_oraria")
        nullableFloatAdapter.toJson(writer, value.tariffaOraria)
        writer.name("tariffa_minuto")
        nullableDoubleAdapter.toJson(writer, value.tariffaMinuto)
        writer.name("pagamento_minimo")
        nullableFloatAdapter.toJson(writer, value.minimumPayment)
        writer.name("pagamento_massimo")
        nullableFloatAdapter.toJson(writer, value.maximumPayment)
        writer.name("sosta_minima_in_minuti")
        nullableIntAdapter.toJson(writer, value.minimumStayMinutes)
        writer.name("sosta_massima_in_minuti")
        nullableIntAdapter.toJson(writer, value.maximumStayMinutes)
        writer.name("fasce_FESTA")
        nullableStringAdapter.toJson(writer, value.holidayBands)
        writer.name("fasce_FESTA_SUCC")
        nullableStringAdapter.toJson(writer, value.holidayNextBands)
        writer.name("disclaimer_utente")
        nullableStringAdapter.toJson(writer, value.userDisclaimer)
        writer.name("alert_utente")
        nullableAlertUtenteAdapter.toJson(writer, value.alertUtente)
        writer.name("active")
        nullableIntAdapter.toJson(writer, value.active)
        writer.name("calcolo_remoto")
        nullableBooleanAdapter.toJson(writer, value.calcoloRemoto)
        writer.name("fasce_orarie")
        nullableMapOfStringAdapter.toJson(writer, value.fasceOrarie)
        // Each alternative Zona is written through the list adapter, so output nests as deep as
        // the data does.
        writer.name("tariffe_alternative")
        nullableListOfZonaAdapter.toJson(writer, value.tariffeAlternative)
        writer.endObject()
    }
}
