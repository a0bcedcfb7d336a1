/*
 * Converts timestamp responses between JSON and GetTimestamp for Moshi. fromJson reads the object
 * in a single pass, keeping matched values in local variables and skipping unknown keys. The
 * required status is checked once the object has closed. The results map is decoded without a
 * fixed schema, so readers must cast its values themselves.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GetTimestampJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GetTimestamp>() {
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "msg",
            "results")

    private val statusAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
            "status")

    private val codeAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
            "code")

    /**
     * With Any as the value type, Moshi yields Maps, Lists, Strings, Booleans and Doubles, so a
     * JSON number in results arrives as a Double.
     */
    private val resultsAdapter: JsonAdapter<Map<String, Any>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Any::class.java), setOf(), "results")

    override fun fromJson(reader: JsonReader): GetTimestamp {
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var results: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any key outside options, which sends it to the skip branch
            // below.
            when (reader.selectName(options)) {
                0 -> status = statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                        "status", reader)

                1 -> code = codeAdapter.fromJson(reader)

                2 -> message = codeAdapter.fromJson(reader)

                3 -> results = resultsAdapter.fromJson(reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Status is non-null in the model, so a response lacking it fails here rather than
        // producing a partial object.
        return GetTimestamp(
            status = status ?: throw Util.missingProperty("status", "status", reader),
            code = code,
            message = message,
            results = results
        )
    }

    /**
     * Null fields are still passed to their adapters, so every key is emitted in the writer's
     * order.
     */
    override fun toJson(writer: JsonWriter, timestamp: GetTimestamp?) {
        if (timestamp == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        statusAdapter.toJson(writer, timestamp.status)
        writer.name("code")
        codeAdapter.toJson(writer, timestamp.code)
        writer.name("msg")
        codeAdapter.toJson(writer, timestamp.message)
        writer.name("results")
        resultsAdapter.toJson(writer, timestamp.results)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity 34 is 21 characters of prefix, plus 12 for GetTimestamp, plus 1 for the
        // closing parenthesis.
        return buildString(34) {
            append("GeneratedJsonAdapter(").append("GetTimestamp"). append(')')
        }
    }
}
