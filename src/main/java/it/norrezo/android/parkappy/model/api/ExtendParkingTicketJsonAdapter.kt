package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import it.norrezo.android.parkappy.model.ResultExtendParkingTicket

/**
 * ### ExtendParkingTicketJsonAdapter
 * Adapter per il json di [ExtendParkingTicket]. Vengono letti e scritti lo stato, l'eventuale
 * codice e/o messaggio e i risultati (`ResultExtendParkingTicket`). In mancanza della chiave
 * `status` l'oggetto risulta non valido.
 */
@Suppress("ClassName")
class ExtendParkingTicketJsonAdapter(moshi: Moshi) : JsonAdapter<ExtendParkingTicket>() {

    /**
     * Nomi delle chiavi del json riconosciute dall'adapter.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "msg", "results")

    private val statusAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "status"
    )

    /**
     * One adapter serves both `code` and `msg`, since both keys hold nullable strings.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "code"
    )

    private val resultAdapter: JsonAdapter<ResultExtendParkingTicket?> = moshi.adapter(
        ResultExtendParkingTicket::class.java, emptySet(), "results"
    )

    /**
     * Legge il JSON e convert a un model object.
     *
     * @param reader Lo stream usato per leggere il JSON.
     * @return Il model object contenente il contenuto del JSON.
     * @throws JsonDataException Se `status` manca o è nullo.
     */
    @Suppress("ComplexMethod")
    override fun fromJson(reader: JsonReader): ExtendParkingTicket {
        // Every field starts as null, so after the loop a key that never appeared is still null;
        // only `status` is then required.
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var results: ResultExtendParkingTicket? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // The indices follow the order given to options: 0 status, 1 code, 2 msg, 3 results. A
            // repeated key overwrites the earlier value.
            when (reader.selectName(this.options)) {
                // status
                0 -> status = this.statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "status", "status", reader
                )
                // code
                1 -> code = this.stringAdapter.fromJson(reader)
                // message
                2 -> message = this.stringAdapter.fromJson(reader)
                // results
                3 -> results = this.resultAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The name is skipped before its value so the reader lands on the next key.
                    // Extra keys sent by the server are ignored, not rejected.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // An explicit null `status` already failed inside the loop. This check catches a missing
        // key, after the whole object has been read.
        if (status == null) {
            throw Util.missingProperty("status", "status", reader)
        }

        return ExtendParkingTicket(
            status = status,
            code = code,
            message = message,
            results = results
        )
    }

    /**
     * Converte il model object in un writing stream.
     *
     * @param writer Lo stream usato per creare il JSON.
     * @param value Il model object da scrivere in JSON.
     * @throws NullPointerException
     */
    override fun toJson(writer: JsonWriter, value: ExtendParkingTicket?) {
        // Null is rejected rather than written. Callers who need null output wrap this adapter
        // with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()

        // Keys are always written in this order. Null `code`, `msg` or `results` are written as
        // JSON null, and a writer that does not serialize nulls drops them together with their
        // key.
        writer.name("status")
        this.statusAdapter.toJson(writer, value.status)

        writer.name("code")
        this.stringAdapter.toJson(writer, value.code)

        writer.name("msg")
        this.stringAdapter.toJson(writer, value.message)

        writer.name("results")
        this.resultAdapter.toJson(writer, value.results)

        writer.endObject()
    }

    override fun toString() = "GeneratedJsonAdapter(ExtendParkingTicket)"
}
