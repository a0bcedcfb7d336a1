/*
 * Maps EliminaTargaUtente to and from a JSON object with the keys status, code and msg, where msg
 * holds the message property. Reading is a single pass into nullable locals, with unknown keys
 * skipped, and the object is built after endObject. A status that is null or missing raises an
 * exception. Writing emits the same keys in a fixed order.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class EliminaTargaUtenteJsonAdapter(moshi: Moshi) : JsonAdapter<EliminaTargaUtente>() {
    /**
     * The when branches in fromJson use the positions in this list (0 status, 1 code, 2 msg), so
     * the two must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "msg")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "status")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "code")

    override fun toString(): String = "GeneratedJsonAdapter(EliminaTargaUtente)"

    override fun fromJson(reader: JsonReader): EliminaTargaUtente {
        var status: String? = null
        var code: String? = null
        var message: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for status throws unexpectedNull during the loop.
                0 -> status = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("status", "status", reader)
                1 -> code = nullableStringAdapter.fromJson(reader)
                // The value of msg goes into the message local. Repeated keys keep the last value.
                2 -> message = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If status was never seen, missingProperty throws here. For example, {} fails in this
        // way.
        return EliminaTargaUtente(
                status = status ?: throw Util.missingProperty("status", "status", reader),
                code = code,
                message = message
        )
    }

    override fun toJson(writer: JsonWriter, value_: EliminaTargaUtente?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("code")
        nullableStringAdapter.toJson(writer, value_.code)
        writer.name("msg")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
