/*
 * Converts AcceptanceRequestValue to and from a JSON object with Moshi. Each of text, value and
 * default must be present and non-null. fromJson reads the names in any order into nullable
 * locals, skips unknown names, and builds the object only after the object ends. toJson writes the
 * three names back in a fixed order through the same string, int and boolean adapters.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AcceptanceRequestValueJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AcceptanceRequestValue>() {
    /**
     * These positions give the branch numbers in fromJson: text is 0, value is 1 and default is 2.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("text", "value", "default")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "text")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "value")

    /**
     * The JSON name "default" maps to the constructor parameter default. fromJson holds it in the
     * local defaultValue.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
        "default")

    /**
     * 21 characters of prefix, 22 of class name and one parenthesis give exactly 44.
     */
    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("AcceptanceRequestValue").append(')')
    }

    override fun fromJson(reader: JsonReader): AcceptanceRequestValue {
        var text: String? = null
        var value_: Int? = null
        var defaultValue: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text", "text", reader)
                1 -> value_ = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value",
                        reader)
                // A JSON null for default throws here, as do nulls for text and value. A
                // duplicated name keeps its last value.
                2 -> defaultValue = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("default",
                        "default", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing name reaches this point as null and throws a missing-property error naming
        // both the property and its JSON name.
        return AcceptanceRequestValue(
            text = text ?: throw Util.missingProperty("text", "text", reader),
            value = value_ ?: throw Util.missingProperty("value__", "value", reader),
            default = defaultValue ?: throw Util.missingProperty("default", "default",
                    reader)
        )
    }

    /**
     * A null argument throws instead of writing JSON null, so nullable use needs the adapter
     * wrapped with nullSafe.
     */
    override fun toJson(writer: JsonWriter, value: AcceptanceRequestValue?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("text")
        stringAdapter.toJson(writer, value.text)
        writer.name("value")
        intAdapter.toJson(writer, value.value)
        writer.name("default")
        booleanAdapter.toJson(writer, value.default)
        writer.endObject()
    }
}
