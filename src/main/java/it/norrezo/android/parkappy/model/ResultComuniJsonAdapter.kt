/*
 * Turns a JSON object with the keys "executionTime" and "comuni" into a ResultComuni and back.
 * Reading walks the object once, keeps the latest value seen for each known key and builds the
 * result after the closing brace.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class ResultComuniJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ResultComuni>() {

    /**
     * Each name's position here is the number selectName returns for it, so the branches in
     * fromJson must keep this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("executionTime", "comuni")

    private val floatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
        emptySet(), "executionTime")

    /**
     * Decodes "comuni" as a list of objects keyed by string, with each value read as a Comune.
     */
    private val nullableListOfNullableListOfComuneNullableAny: JsonAdapter<List<Map<String, Comune>>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
            Types.newParameterizedType(MutableMap::class.java,
                String::class.java, Comune::class.java)), emptySet(), "comuni")

    /**
     * The capacity 34 is the exact text length: 21 characters of prefix, 12 of the class name and
     * 1 closing parenthesis.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("ResultComuni").append(')')
    }

    override fun fromJson(reader: JsonReader): ResultComuni {
        // Absent keys leave these null, so missing data gives null properties rather than an
        // error.
        var executionTime: Float? = null
        var comuni: List<Map<String, Comune>>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> executionTime = floatAdapter.fromJson(reader)
                1 -> comuni = nullableListOfNullableListOfComuneNullableAny.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ResultComuni(
            executionTime = executionTime,
            comuni = comuni
        )
    }

    override fun toJson(writer: JsonWriter, value: ResultComuni?) {
        value ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write " +
            "nullable values.")
        writer.beginObject()
        writer.name("executionTime")
        floatAdapter.toJson(writer, value.executionTime)
        writer.name("comuni")
        nullableListOfNullableListOfComuneNullableAny.toJson(writer, value.comuni)
        writer.endObject()
    }
}
