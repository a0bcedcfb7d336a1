/*
 * Converts between JSON objects and ResultGetCostoSosta values through Moshi, handling ten keys.
 * The constructor asks the given Moshi once for one adapter per value type, and both directions
 * reuse them. One String adapter serves five fields, one Integer adapter serves id_tariffa and
 * amount, and one Float adapter serves costo and fee. toJson writes every key in a fixed order.
 * fromJson fills local variables key by key and builds the object only after the closing brace.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class ResultGetCostoSostaJsonAdapter(moshi: Moshi): JsonAdapter<ResultGetCostoSosta>() {

    /**
     * A name's position in this list is the index selectName returns, so each when branch in
     * fromJson depends on this order. Inserting or reordering a name needs the matching branches
     * renumbered.
     */
    private val options = JsonReader.Options.of( "status", "id_tariffa", "tipo_tariffa", "error_msg",
            "dataora_inizio_sosta", "pagato_fino", "costo", "fee", "amount", "fascePaganti" )
    /**
     * The last argument only labels the first field that uses this adapter; every String field
     * below goes through this same adapter.
     */
    private val stringAdapter = moshi.adapter<String?>(String::class.java, setOf(), "status")
    private val integerAdapter = moshi.adapter<java.lang.Integer?>(java.lang.Integer::class.java, setOf(), "idTariffa")
    private val floatAdapter = moshi.adapter<java.lang.Float?>(java.lang.Float::class.java, setOf(), "costo")
    /**
     * The Map<String, String> type is built at runtime because a class literal alone cannot carry
     * type arguments, so fascePaganti is read as a JSON object with string keys and values.
     */
    private val fasciaAdapter = moshi.adapter<Map<String, String>>(Types.newParameterizedType(
            Map::class.java, String::class.java, String::class.java), setOf(), "fascePaganti")

    /**
     * The capacity fits the result exactly: 21 characters of prefix, 19 of class name and 1
     * closing parenthesis make 41.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("ResultGetCostoSosta").append(')')
    }

    override fun toJson(writer: JsonWriter, value: ResultGetCostoSosta?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("id_tariffa")
        integerAdapter.toJson(writer, value.idTariffa as java.lang.Integer?)
        writer.name("tipo_tariffa")
        stringAdapter.toJson(writer, value.tipoTariffa)
        writer.name("error_msg")
        stringAdapter.toJson(writer, value.errorMessage)
        writer.name("dataora_inizio_sosta")
        stringAdapter.toJson(writer, value.dataOraInizioSosta)
        writer.name("pagato_fino")
        stringAdapter.toJson(writer, value.pagatoFino)
        writer.name("costo")
        floatAdapter.toJson(writer, value.costo as java.lang.Float?)
        writer.name("fee")
        floatAdapter.toJson(writer, value.fee as java.lang.Float?)
        writer.name("amount")
        integerAdapter.toJson(writer, value.amount as java.lang.Integer?)
        writer.name("fascePaganti")
        fasciaAdapter.toJson(writer, value.fascePaganti)
        writer.endObject()
    }

    /**
     * A missing key leaves its field null, a key that appears twice keeps the last value read, and
     * unknown keys are passed over, so the constructor always receives all ten arguments, any of
     * which may be null.
     */
    override fun fromJson(reader: JsonReader): ResultGetCostoSosta {
        reader.beginObject()
        var status: String? = null
        var idTariffa: Int? = null
        var tipoTariffa: String? = null
        var errorMessage: String? = null
        var dataOraInizioSosta: String? = null
        var pagatoFino: String? = null
        var costo: Float? = null
        var fee: Float? = null
        var amount: Int? = null
        var fascePaganti: Map<String, String>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    status = stringAdapter.fromJson(reader)
                }
                1 -> {
                    idTariffa = integerAdapter.fromJson(reader) as Int?
                }
                2 -> {
                    tipoTariffa = stringAdapter.fromJson(reader)
                }
                3 -> {
                    errorMessage = stringAdapter.fromJson(reader)
                }
                4 -> {
                    dataOraInizioSosta = stringAdapter.fromJson(reader)
                }
                5 -> {
                    pagatoFino = stringAdapter.fromJson(reader)
                }
                6 -> {
                    costo = floatAdapter.fromJson(reader) as Float?
                }
                7 -> {
                    fee = floatAdapter.fromJson(reader) as Float?
                }
                8 -> {
                    amount = integerAdapter.fromJson(reader) as Int?
                }
                9 -> {
                    fascePaganti = fasciaAdapter.fromJson(reader)
                }
                -1 -> {
                    // Index -1 means the name matched nothing in options and was not consumed, so
                    // the name is skipped first and then its whole value, nested or not, before
                    // the loop reads the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Arguments are positional and must follow the constructor's parameter order; swapping
        // costo and fee would still compile but mix the values.
        return ResultGetCostoSosta(status, idTariffa, tipoTariffa, errorMessage, dataOraInizioSosta,
                pagatoFino, costo, fee, amount, fascePaganti)
    }
}
