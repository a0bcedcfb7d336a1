package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ### GestisciSostePrecedentiJsonAdapter
 * Adapter per il json di [GestisciSostePrecedenti]. Vengono letti e scritti lo stato e
 * l'eventuale codice e/o messaggio. In mancanza della chiave `status` l'oggetto risulta
 * non valido.
 *
 */
@Suppress("ClassName")
class GestisciSostePrecedentiJsonAdapter(moshi: Moshi) : JsonAdapter<GestisciSostePrecedenti>() {

    /**
     * Nomi delle chiavi del json riconosciute dall'adapter.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "msg")

    private val statusAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "status"
    )

    /**
     * Used for both `code` and `msg`, since the two keys share the nullable String type.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "code"
    )

    /**
     * Legge il JSON e convert a un model object.
     *
     * @param reader Lo stream usato per leggere il JSON.
     * @return Il model object contenente il contenuto del JSON.
     * @throws JsonDataException Se `status` manca o è nullo.
     */
    @Suppress("ComplexMethod")
    override fun fromJson(reader: JsonReader): GestisciSostePrecedenti {
        var status: String? = null
        var code: String? = null
        var msg: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // 0 is status, 1 code, 2 msg, in options order. This response has no `results` key, so
            // such a key falls to -1 and is skipped.
            when (reader.selectName(this.options)) {
                // status
                0 -> status = this.statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "status", "status", reader
                )
                // code
                1 -> code = this.stringAdapter.fromJson(reader)
                // msg
                2 -> msg = this.stringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The name has to be skipped before the value, or the reader would be left
                    // positioned on the value.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // required properties
        if (status == null) {
            // A missing `status` fails here. An explicit JSON null fails earlier, inside the loop.
            throw Util.missingProperty("status", "status", reader)
        }

        return GestisciSostePrecedenti(
            status  = status,
            code    = code,
            message = msg
        )
    }

    /**
     * Converte il model object in un writing stream.
     *
     * @param writer Lo stream usato per creare il JSON.
     * @param value Il model object da scrivere in JSON.
     * @throws NullPointerException
     */
    override fun toJson(writer: JsonWriter, value: GestisciSostePrecedenti?) {
        // Null input is refused. Use nullSafe() to allow it.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()

        // The output always has these three keys in this order.
        writer.name("status")
        this.statusAdapter.toJson(writer, value.status)

        writer.name("code")
        this.stringAdapter.toJson(writer, value.code)

        writer.name("msg")
        this.stringAdapter.toJson(writer, value.message)

        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(GestisciSostePrecedenti)"
}
