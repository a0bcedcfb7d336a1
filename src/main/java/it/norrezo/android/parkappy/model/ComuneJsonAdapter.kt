/*
 * Converts Comune to and from JSON with Moshi. Only id, read from "id_comune", is required. nome
 * and abbonamento may be missing or null. fromJson parses the names into nullable locals, skips
 * unknown names and checks id after the object closes. toJson writes the three names in a fixed
 * order.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ComuneJsonAdapter(moshi: Moshi) : JsonAdapter<Comune>() {

    private val options = JsonReader.Options.of(
        "id_comune",
        "nome",
        "abbonamento")

    /**
     * The primitive Int type is used for the required id. Nullable abbonamento gets its own boxed
     * adapter below.
     */
    private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "id")
    private val stringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "nome")
    private val subscriptionAdapter =
            moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "abbonamento")

    override fun fromJson(reader: JsonReader): Comune {
        var id: Int? = null
        var name: String? = null
        var subscription: Int? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for id_comune fails here and reports both the property name and
                // the JSON name.
                0 -> id = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("id", "id_comune", reader)
                1 -> name = stringAdapter.fromJson(reader)
                2 -> subscription = subscriptionAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If id_comune never appeared, id is still null and this throws a missing-property error.
        // nome and abbonamento may remain null.
        return Comune(
            id = id ?: throw Util.missingProperty("id", "id_comune", reader),
            nome = name,
            abbonamento = subscription
        )
    }

    override fun toJson(writer: JsonWriter, value: Comune?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id_comune")
        intAdapter.toJson(writer, value.id)
        writer.name("nome")
        stringAdapter.toJson(writer, value.nome)
        writer.name("abbonamento")
        subscriptionAdapter.toJson(writer, value.abbonamento)
        writer.endObject()
    }

    /**
     * The capacity of 28 matches the 21 prefix characters, the six of Comune and the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Comune").append(')') }
}
