/*
 * Converts between JSON objects and ResultPurchaseParkingTicket values through Moshi for sixteen
 * keys. The constructor fetches one adapter per value type from Moshi, and each adapter is reused
 * across fields. The nested sosta object is handed to whatever adapter Moshi supplies for
 * ParkingTicket. toJson emits keys in the order of the options table. fromJson collects values
 * into locals and calls the constructor once the object closes, so the argument order must track
 * the data class.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ResultPurchaseParkingTicketJsonAdapter(moshi: Moshi): JsonAdapter<ResultPurchaseParkingTicket>() {

    private val options = JsonReader.Options.of(
            "orderCode",
            "id_pagamento",
            "id_sosta",
            "smart_checkout_url",
            "check_payment_pin",
            "terms_and_conditions",
            "check_license_plate",
            "dataora_inizio_sosta",
            "dataora_fine_sosta",
            "costo",
            "fee",
            "auth_code",
            "targa",
            "id_sistema_pagamento",
            "id_tariffa",
            "sosta")

    private val longAdapter = moshi.adapter<java.lang.Long?>(java.lang.Long::class.java, setOf(), "orderCode")
    /**
     * Shared by all ten String fields, including costo and fee, which this result carries as text
     * rather than as numbers.
     */
    private val stringAdapter = moshi.adapter<String?>(String::class.java, setOf(), "paymentId")
    /**
     * Serves both check_payment_pin and check_license_plate.
     */
    private val booleanAdapter = moshi.adapter<java.lang.Boolean?>(java.lang.Boolean::class.java, setOf(), "checkPaymentPin")
    /**
     * Serves both id_sistema_pagamento and id_tariffa.
     */
    private val integerAdapter = moshi.adapter<java.lang.Integer?>(java.lang.Integer::class.java, setOf(), "idSistemaPagamento")
    /**
     * Delegates the nested sosta object to the ParkingTicket adapter that Moshi resolves, so that
     * object's keys are handled there, not here.
     */
    private val slotAdapter = moshi.adapter<ParkingTicket?>(ParkingTicket::class.java, setOf(), "sosta")

    /**
     * 21 prefix characters, plus 27 for the class name, plus the closing parenthesis give the 49
     * reserved.
     */
    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("ResultPurchaseParkingTicket").append(')')
    }

    /**
     * Each writer.name call must come before its value, because JsonWriter requires a name ahead
     * of every value inside an object. Null properties go through the same adapters as present
     * ones.
     */
    override fun toJson(writer: JsonWriter, value: ResultPurchaseParkingTicket?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("orderCode")
        // The cast re-types the nullable Kotlin Long as java.lang.Long to match the adapter's
        // declared type; the value itself passes through as it is.
        longAdapter.toJson(writer, value.orderCode as java.lang.Long?)
        writer.name("id_pagamento")
        stringAdapter.toJson(writer, value.paymentId)
        writer.name("id_sosta")
        stringAdapter.toJson(writer, value.idSosta)
        writer.name("smart_checkout_url")
        stringAdapter.toJson(writer, value.smartCheckoutURL)
        writer.name("check_payment_pin")
        booleanAdapter.toJson(writer, value.checkPaymentPin as java.lang.Boolean?)
        writer.name("terms_and_conditions")
        stringAdapter.toJson(writer, value.termsAndConditions)
        writer.name("check_license_plate")
        booleanAdapter.toJson(writer, value.checkLicensePlate as java.lang.Boolean?)
        writer.name("dataora_inizio_sosta")
        stringAdapter.toJson(writer, value.dataOraInizioSosta)
        writer.name("dataora_fine_sosta")
        stringAdapter.toJson(writer, value.dataOraFineSosta)
        writer.name("costo")
        stringAdapter.toJson(writer, value.costo)
        writer.name("fee")
        stringAdapter.toJson(writer, value.fee)
        writer.name("auth_code")
        stringAdapter.toJson(writer, value.authCode)
        writer.name("targa")
        stringAdapter.toJson(writer, value.targa)
        writer.name("id_sistema_pagamento")
        integerAdapter.toJson(writer, value.idSistemaPagamento as java.lang.Integer?)
        writer.name("id_tariffa")
        integerAdapter.toJson(writer, value.idTariffa as java.lang.Integer?)
        writer.name("sosta")
        slotAdapter.toJson(writer, value.sosta)
        writer.endObject()
    }

    /**
     * An absent key leaves its field null, and a repeated key keeps the last value read.
     */
    override fun fromJson(reader: JsonReader): ResultPurchaseParkingTicket {
        reader.beginObject()
        var orderCode: Long? = null
        var paymentId: String? = null
        var idSosta: String? = null
        var smartCheckoutURL: String? = null
        var checkPaymentPin: Boolean? = null
        var termsAndConditions: String? = null
        var checkLicensePlate: Boolean? = null
        var dataOraInizioSosta: String? = null
        var dataOraFineSosta: String? = null
        var costo: String? = null
        var fee: String? = null
        var authCode: String? = null
        var targa: String? = null
        var idSistemaPagamento: Int? = null
        var idTariffa: Int? = null
        var sosta: ParkingTicket? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // The reverse cast: the java.lang.Long the adapter returns is re-typed as a
                    // Kotlin Long.
                    orderCode = longAdapter.fromJson(reader) as Long?
                }
                1 -> {
                    paymentId = stringAdapter.fromJson(reader)
                }
                2 -> {
                    idSosta = stringAdapter.fromJson(reader)
                }
                3 -> {
                    smartCheckoutURL = stringAdapter.fromJson(reader)
                }
                4 -> {
                    checkPaymentPin = booleanAdapter.fromJson(reader) as Boolean?
                }
                5 -> {
                    termsAndConditions = stringAdapter.fromJson(reader)
                }
                6 -> {
                    checkLicensePlate = booleanAdapter.fromJson(reader) as Boolean?
                }
                7 -> {
                    dataOraInizioSosta = stringAdapter.fromJson(reader)
                }
                8 -> {
                    dataOraFineSosta = stringAdapter.fromJson(reader)
                }
                9 -> {
                    costo = stringAdapter.fromJson(reader)
                }
                10 -> {
                    fee = stringAdapter.fromJson(reader)
                }
                11 -> {
                    authCode = stringAdapter.fromJson(reader)
                }
                12 -> {
                    targa = stringAdapter.fromJson(reader)
                }
                13 -> {
                    idSistemaPagamento = integerAdapter.fromJson(reader) as Int?
                }
                14 -> {
                    idTariffa = integerAdapter.fromJson(reader) as Int?
                }
                15 -> {
                    sosta = slotAdapter.fromJson(reader)
                }
                -1 -> {
                    // selectName returns -1 without consuming a name outside options, so the name
                    // is skipped first and then its entire value, including any nested object.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Arguments are positional, so their order must match the data class constructor. Swapping
        // two of the same type, such as costo and fee, would compile and silently mix the values.
        return ResultPurchaseParkingTicket(orderCode, paymentId, idSosta, smartCheckoutURL,
                checkPaymentPin, termsAndConditions, checkLicensePlate, dataOraInizioSosta,
                dataOraFineSosta, costo, fee, authCode, targa, idSistemaPagamento, idTariffa, sosta)
    }
}
