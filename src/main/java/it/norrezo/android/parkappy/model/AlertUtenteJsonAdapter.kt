/*
 * Converts AlertUtente to and from JSON with Moshi. fromJson reads message with a String adapter
 * and actions with a Map<String, String> adapter, ignores other names and builds the object even
 * when either is absent. toJson writes both names in a fixed order.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class AlertUtenteJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AlertUtente>() {
    private val options: JsonReader.Options = JsonReader.Options.of("message", "actions")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "message")

    /**
     * Map is generic, so its full type is built with Types.newParameterizedType. This lets Moshi
     * choose a map adapter whose keys and values are both strings.
     */
    private val mapAdapter : JsonAdapter<Map<String, String>> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
        emptySet(), "actions")

    /**
     * Capacity 33 equals 21 prefix characters, 11 for the class name and the closing parenthesis.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("AlertUtente").append(')')
    }

    override fun fromJson(reader: JsonReader): AlertUtente {
        var message: String? = null
        var actions: Map<String, String>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // There is no null check or required-field check, so a missing or null message or
                // actions simply stays null in the result.
                0 -> message = stringAdapter.fromJson(reader)
                1 -> actions = mapAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return AlertUtente(
            message = message,
            actions = actions
        )
    }

    override fun toJson(writer: JsonWriter, alertUtente: AlertUtente?) {
        if (alertUtente == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("message")
        stringAdapter.toJson(writer, alertUtente.message)
        writer.name("actions")
        mapAdapter.toJson(writer, alertUtente.actions)
        writer.endObject()
    }
}
