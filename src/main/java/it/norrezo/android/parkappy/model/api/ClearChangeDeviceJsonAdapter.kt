/*
 * Converts a ClearChangeDevice to and from a JSON object with the keys api_action, status, code
 * and message. fromJson reads each member once into local variables, skips names it does not know,
 * and builds the object only after endObject. api_action and status are required to be present and
 * non-null, while code and message may be null or absent. toJson always writes all four keys in
 * the same fixed order.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ClearChangeDeviceJsonAdapter(moshi: Moshi) : JsonAdapter<ClearChangeDevice>() {
    /**
     * The index that selectName returns is this key's position in the list, so 0 is api_action and
     * 3 is message; the when branches in fromJson depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status", "code",
            "message")

    /**
     * Used for the two required keys. The last argument only names the property in Moshi error
     * messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "apiAction")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "code")

    override fun toString(): String = "GeneratedJsonAdapter(ClearChangeDevice)"

    override fun fromJson(reader: JsonReader): ClearChangeDevice {
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for a required key fails right here, whereas a key that never
                // appears is caught later by missingProperty.
                0 -> apiAction = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("apiAction", "api_action", reader)
                1 -> status = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("status", "status", reader)
                // Null is kept as null. If a key appears twice, the later value overwrites the
                // earlier one.
                2 -> code = nullableStringAdapter.fromJson(reader)
                3 -> message = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue also consumes nested objects or arrays, so the reader is left at
                    // the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"status":"ok"} arrives here with apiAction still null, so missingProperty
        // throws naming api_action.
        return ClearChangeDevice(
                apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
                status = status ?: throw Util.missingProperty("status", "status", reader),
                code = code,
                message = message
        )
    }

    override fun toJson(writer: JsonWriter, value_: ClearChangeDevice?) {
        if (value_ == null) {
            // A null value is rejected, because this adapter always writes an object.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("api_action")
        stringAdapter.toJson(writer, value_.apiAction)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("code")
        nullableStringAdapter.toJson(writer, value_.code)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
