/*
 * Converts AttivaDevice to and from a three-key JSON object. fromJson matches keys by their index
 * in options, requires status, and reuses one nullable String adapter for both code and msg.
 * toJson writes status, code and msg in that order.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AttivaDeviceJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AttivaDevice>() {

    /**
     * Indices 0, 1 and 2 drive the when in fromJson. The JSON key is msg, while the Kotlin
     * property is message.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "msg")

    private val statusAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "status"
    )

    /**
     * Despite its name, this adapter also reads and writes msg, since both values are optional
     * strings.
     */
    private val codeAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "code"
    )

    override fun toString(): String = buildString {
        append("GeneratedJsonAdapter(")
        append("AttivaDevice")
        append(')')
    }

    override fun fromJson(reader: JsonReader): AttivaDevice {
        var status: String? = null
        var code: String? = null
        var msg: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    status = statusAdapter.fromJson(reader)
                    // Catches an explicit "status": null; an absent status is caught after the
                    // loop by missingProperty.
                    if (status == null) {
                        throw Util.unexpectedNull("status", "status", reader)
                    }
                }

                1 -> code = codeAdapter.fromJson(reader)
                2 -> msg = codeAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"status":"OK","msg":"done"} gives a null code and the message "done".
        return AttivaDevice(
            status = status ?: throw Util.missingProperty("status", "status", reader),
            code = code,
            message = msg
        )
    }

    override fun toJson(writer: JsonWriter, value: AttivaDevice?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("status")
        statusAdapter.toJson(writer, value.status)
        writer.name("code")
        codeAdapter.toJson(writer, value.code)
        writer.name("msg")
        codeAdapter.toJson(writer, value.message)
        writer.endObject()
    }
}
