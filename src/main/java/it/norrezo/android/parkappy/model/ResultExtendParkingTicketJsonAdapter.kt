/*
 * Reads and writes a ResultExtendParkingTicket as a JSON object whose keys are the names set by
 * the @Json annotations on its properties. Four adapters, one per value type, are reused for every
 * property of that type. fromJson collects values into locals in one pass over the object and
 * calls the constructor positionally at the end, while toJson writes all fifteen keys in a fixed
 * order. The options list, the when branches, the constructor arguments and the names written by
 * toJson must stay in step.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ResultExtendParkingTicketJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ResultExtendParkingTicket>() {

    /**
     * selectName returns the index of the matched name in this list, from 0 for "id_sosta" to 14
     * for "VbVUrl", or -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id_sosta", "id_tariffa",
        "dataora_inizio_sosta", "dataora_fine_sosta", "targa", "costo", "fee",
        "id_sistema_pagamento", "auth_code", "bank_token", "check_license_plate",
        "check_payment_pin", "terms_and_conditions", "VbV", "VbVUrl")

    /**
     * One adapter serves all three Int properties; idSosta, the name it is requested under, is
     * only the first of them.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "idSosta")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "dataOraInizioSosta")

    private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
        emptySet(), "costo")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "checkLicensePlate")

    /**
     * 47 is the exact length: 21 characters of prefix, 25 of the class name and 1 closing
     * parenthesis.
     */
    override fun toString(): String = buildString(47) {
        append("GeneratedJsonAdapter(").append("ResultExtendParkingTicket")
            .append(')')
    }

    /**
     * If a key appears twice, the later value overwrites the earlier one; a key that never appears
     * leaves its local null.
     */
    override fun fromJson(reader: JsonReader): ResultExtendParkingTicket {
        var idSosta: Int? = null
        var idTariffa: Int? = null
        var dataOraInizioSosta: String? = null
        var dataOraFineSosta: String? = null
        var targa: String? = null
        var costo: Float? = null
        var fee: Float? = null
        var idSistemaPagamento: Int? = null
        var authCode: String? = null
        var bankToken: String? = null
        var checkLicensePlate: Boolean? = null
        var checkPaymentPin: Boolean? = null
        var termsAndConditions: String? = null
        var vbv: Boolean? = null
        var vbVUrl: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> idSosta = nullableIntAdapter.fromJson(reader)
                1 -> idTariffa = nullableIntAdapter.fromJson(reader)
                2 -> dataOraInizioSosta = nullableStringAdapter.fromJson(reader)
                3 -> dataOraFineSosta = nullableStringAdapter.fromJson(reader)
                4 -> targa = nullableStringAdapter.fromJson(reader)
                5 -> costo = nullableFloatAdapter.fromJson(reader)
                6 -> fee = nullableFloatAdapter.fromJson(reader)
                7 -> idSistemaPagamento = nullableIntAdapter.fromJson(reader)
                8 -> authCode = nullableStringAdapter.fromJson(reader)
                9 -> bankToken = nullableStringAdapter.fromJson(reader)
                10 -> checkLicensePlate = nullableBooleanAdapter.fromJson(reader)
                11 -> checkPaymentPin = nullableBooleanAdapter.fromJson(reader)
                12 -> termsAndConditions = nullableStringAdapter.fromJson(reader)
                13 -> vbv = nullableBooleanAdapter.fromJson(reader)
                14 -> vbVUrl = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards the whole value, even a nested object or array, so the
                    // next loop turn starts at a key.
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace, leaving the reader positioned after this object for whatever
        // encloses it.
        reader.endObject()
        // Arguments are positional and must follow the constructor's declaration order; swapping
        // two of the same type, such as costo and fee, would still compile.
        return ResultExtendParkingTicket(idSosta, idTariffa, dataOraInizioSosta, dataOraFineSosta,
            targa, costo, fee, idSistemaPagamento, authCode, bankToken, checkLicensePlate, checkPaymentPin,
            termsAndConditions, vbv, vbVUrl
        )
    }

    override fun toJson(writer: JsonWriter, value: ResultExtendParkingTicket?) {
        // A null value is rejected with a NullPointerException; callers that may pass null need
        // the adapter wrapped by nullSafe.
        value ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write " +
            "nullable values.")
        // Every key is written even when its property is null; whether the null then appears or
        // the pair is dropped depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("id_sosta")
        nullableIntAdapter.toJson(writer, value.idSosta)
        writer.name("id_tariffa")
        nullableIntAdapter.toJson(writer, value.idTariffa)
        writer.name("dataora_inizio_sosta")
        nullableStringAdapter.toJson(writer, value.dataOraInizioSosta)
        writer.name("dataora_fine_sosta")
        nullableStringAdapter.toJson(writer, value.dataOraFineSosta)
        writer.name("targa")
        nullableStringAdapter.toJson(writer, value.targa)
        writer.name("costo")
        nullableFloatAdapter.toJson(writer, value.costo)
        writer.name("fee")
        nullableFloatAdapter.toJson(writer, value.fee)
        writer.name("id_sistema_pagamento")
        nullableIntAdapter.toJson(writer, value.idSistemaPagamento)
        writer.name("auth_code")
        nullableStringAdapter.toJson(writer, value.authCode)
        writer.name("bank_token")
        nullableStringAdapter.toJson(writer, value.bankToken)
        writer.name("check_license_plate")
        nullableBooleanAdapter.toJson(writer, value.checkLicensePlate)
        writer.name("check_payment_pin")
        nullableBooleanAdapter.toJson(writer, value.checkPaymentPin)
        writer.name("terms_and_conditions")
        nullableStringAdapter.toJson(writer, value.termsAndConditions)
        writer.name("VbV")
        nullableBooleanAdapter.toJson(writer, value.VbV)
        writer.name("VbVUrl")
        nullableStringAdapter.toJson(writer, value.VbVUrl)
        writer.endObject()
    }
}
