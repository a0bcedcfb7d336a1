package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import it.norrezo.android.parkappy.model.ResultAbbonamenti

/**
 * ### GetAbbonamentiJsonAdapter
 * Adapter per il json di [GetAbbonamenti]. Vengono letti e scritti lo stato, l'eventuale codice
 * e/o messaggio e i risultati (`ResultAbbonamenti`). In mancanza della chiave `status`
 * l'oggetto risulta non valido.
 *
 * @see ResultAbbonamenti
 */
@Suppress("ClassName")
class GetAbbonamentiJsonAdapter(moshi: Moshi) : JsonAdapter<GetAbbonamenti>() {

    /**
     * Nomi delle chiavi del json riconosciute dall'adapter.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "msg", "results")

    private val statusAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "status"
    )

    /**
     * One nullable String adapter covers both `code` and `msg`.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "code"
    )

    private val resultAdapter: JsonAdapter<ResultAbbonamenti?> = moshi.adapter(
        ResultAbbonamenti::class.java, emptySet(), "results"
    )

    /**
     * Legge il JSON e convert a un model object.
     *
     * @param reader Lo stream usato per leggere il JSON.
     * @return Il model object contenente il contenuto del JSON.
     * @throws JsonDataException Se `status` manca o è nullo.
     */
    @Suppress("ComplexMethod")
    override fun fromJson(reader: JsonReader): GetAbbonamenti {
        // Null starting values let an absent key be detected afterwards. Only `status` must end up
        // non-null.
        var status: String? = null
        var code: String? = null
        var msg: String? = null
        var results: ResultAbbonamenti? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // 0 status, 1 code, 2 msg, 3 results, matching options. Later duplicates replace
            // earlier ones.
            when (reader.selectName(this.options)) {
                // status
                0 -> status = this.statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status", reader)
                // code
                1 -> code = this.stringAdapter.fromJson(reader)
                // msg
                2 -> msg = this.stringAdapter.fromJson(reader)
                // results
                3 -> results = this.resultAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are skipped by name and then value, so new server fields don't
                    // break parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // required properties
        if (status == null) {
            // Reached only when the `status` key never appeared. A null value for it threw inside
            // the loop.
            throw Util.missingProperty("status", "status", reader)
        }

        return GetAbbonamenti(
            status  = status,
            code    = code,
            message = msg,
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
    override fun toJson(writer: JsonWriter, value: GetAbbonamenti?) {
        // Writing null is refused here. Wrap with nullSafe() for nullable output.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()

        // The order of the written keys is fixed. Null fields go to the writer as JSON null.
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

    override fun toString(): String = "GeneratedJsonAdapter(GetAbbonamenti)"
}
