/*
 * Converts ChangeDevice to and from JSON with Moshi, with every field optional. fromJson matches
 * each name to an index, stores the parsed value in a nullable local and skips unknown names. It
 * then passes the six locals to the constructor by position. toJson writes the same six names in
 * the same order. The string adapter is shared by four fields and the integer adapter by two.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ChangeDeviceJsonAdapter(moshi: Moshi) : JsonAdapter<ChangeDevice>() {

    /**
     * The positions here are the when branches in fromJson, from status at 0 to code at 5.
     * "device_id" is the JSON name for deviceId.
     */
    private val options = JsonReader.Options.of(
        "status",
        "timestamp",
        "timeout",
        "device_id",
        "method",
        "code")
    private val stringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "status")
    /**
     * javaObjectType asks for boxed Integer, so a JSON null is accepted and gives null for
     * timestamp and timeout.
     */
    private val integerAdapter = moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "timestamp")

    override fun fromJson(reader: JsonReader): ChangeDevice {
        var status: String? = null
        var timestamp: Int? = null
        var timeout: Int? = null
        var deviceId: String? = null
        var method: String? = null
        var code: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> status = stringAdapter.fromJson(reader)
                1 -> timestamp = integerAdapter.fromJson(reader)
                2 -> timeout = integerAdapter.fromJson(reader)
                3 -> deviceId = stringAdapter.fromJson(reader)
                4 -> method = stringAdapter.fromJson(reader)
                5 -> code = stringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The arguments are positional, so their order must stay status, timestamp, timeout,
        // deviceId, method, code to match the constructor. Any name missing from the JSON arrives
        // here as null.
        return ChangeDevice(
            status,
            timestamp,
            timeout,
            deviceId,
            method,
            code
        )
    }

    /**
     * Null fields are still passed to the adapters. Moshi's writer drops such a name unless
     * serializeNulls is enabled.
     */
    override fun toJson(writer: JsonWriter, value: ChangeDevice?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("timestamp")
        integerAdapter.toJson(writer, value.timestamp)
        writer.name("timeout")
        integerAdapter.toJson(writer, value.timeout)
        writer.name("device_id")
        stringAdapter.toJson(writer, value.deviceId)
        writer.name("method")
        stringAdapter.toJson(writer, value.method)
        writer.name("code")
        stringAdapter.toJson(writer, value.code)
        writer.endObject()
    }

    /**
     * 21 prefix characters, 12 for ChangeDevice and one parenthesis make the capacity of 34.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("ChangeDevice").append(')') }
}
