package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import it.norrezo.android.parkappy.model.FAQ

/**
 * ### FAQListJsonAdapter
 * Adapter per il json al quale viene fornita la lista di FAQ. Vengono letti e scritti lo stato,
 * l'eventuale codice e/o messaggio e la lista di FAQ. In mancanza della chiave `status`
 * l'oggetto risulta non valido.
 *
 * @see FAQ
 */
@Suppress("ClassName")
class FAQListJsonAdapter(moshi: Moshi) : JsonAdapter<FAQList>() {

    /**
     * Nomi delle chiavi del json riconosciute dall'adapter.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "msg", "results")

    private val statusAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "status"
    )

    /**
     * Shared by `code` and `msg`, which are both optional strings.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "code"
    )

    /**
     * The parameterized List type makes each element be read as a FAQ. An empty array gives an
     * empty list, and a JSON null gives a null list.
     */
    private val resultsAdapter: JsonAdapter<List<FAQ>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, FAQ::class.java), emptySet(), "results"
    )

    /**
     * Legge il JSON e convert a un model object.
     *
     * @param reader Lo stream usato per leggere il JSON.
     * @return Il model object contenente il contenuto del JSON.
     * @throws JsonDataException Se `status` manca o è nullo.
     */
    @Suppress("ComplexMethod")
    override fun fromJson(reader: JsonReader): FAQList {
        var status: String? = null
        var code: String? = null
        var msg: String? = null
        var results: List<FAQ>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // 0 to 3 match the names in options. A key that appears twice keeps its last value.
            when (reader.selectName(this.options)) {
                // status
                0 -> status = this.statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status", reader)
                // code
                1 -> code = this.stringAdapter.fromJson(reader)
                // msg
                2 -> msg = this.stringAdapter.fromJson(reader)
                // results
                3 -> results = this.resultsAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The unknown name is consumed first, then its value, including nested objects
                    // or arrays, so parsing resumes at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // required properties
        if (status == null) {
            // This covers an absent `status`. A present but null `status` already threw
            // unexpectedNull above.
            throw Util.missingProperty("status", "status", reader)
        }

        return FAQList(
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
    override fun toJson(writer: JsonWriter, value: FAQList?) {
        // Null values are not allowed here. Wrapping with nullSafe() lets null be written as JSON
        // null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()

        writer.name("status")
        this.statusAdapter.toJson(writer, value.status)

        writer.name("code")
        this.stringAdapter.toJson(writer, value.code)

        writer.name("msg")
        this.stringAdapter.toJson(writer, value.message)

        // A null list is passed on to the list adapter unchanged.
        writer.name("results")
        this.resultsAdapter.toJson(writer, value.results)

        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(FAQList)"
}
