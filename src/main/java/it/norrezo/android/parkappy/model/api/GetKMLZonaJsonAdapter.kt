/*
 * Converts zone responses between JSON and GetKMLZona for Moshi, which finds this class by its
 * name because the model carries @JsonClass(generateAdapter = true). The constructor looks up one
 * child adapter per field type. fromJson reads the object key by key into local variables and
 * builds the immutable object only at the end. toJson writes the four fields back under the same
 * names, in a fixed order.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GetKMLZonaJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GetKMLZona>() {
    /**
     * The order of these keys fixes the indexes that selectName returns: status 0, code 1, msg 2,
     * coordinates 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "msg",
            "coordinates")

    private val statusAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
            "status")

    /**
     * Serves both code and msg, because both are plain strings.
     */
    private val codeAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
            "code")

    private val coordinatesAdapter: JsonAdapter<List<String>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            setOf(), "coordinates")

    override fun fromJson(reader: JsonReader): GetKMLZona {
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var coordinates: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys may arrive in any order; if a key repeats, the later value overwrites the
            // earlier one.
            when (reader.selectName(options)) {
                // An explicit JSON null for status fails at once, because the property is
                // non-null.
                0 -> status = statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                        "status", reader)

                1 -> code = codeAdapter.fromJson(reader)

                2 -> message = codeAdapter.fromJson(reader)

                3 -> coordinates = coordinatesAdapter.fromJson(reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A status key that never appeared is caught only here, after the whole object has been
        // consumed.
        return GetKMLZona(
            status = status ?: throw Util.missingProperty("status", "status", reader),
            code = code,
            message = message,
            coordinates = coordinates
        )
    }

    override fun toJson(writer: JsonWriter, zona: GetKMLZona?) {
        if (zona == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        statusAdapter.toJson(writer, zona.status)
        writer.name("code")
        codeAdapter.toJson(writer, zona.code)
        writer.name("msg")
        codeAdapter.toJson(writer, zona.message)
        writer.name("coordinates")
        coordinatesAdapter.toJson(writer, zona.coordinates)
        writer.endObject()
    }

    override fun toString(): String {
        return buildString(32) {
            // The capacity 32 is the exact length: 21 characters of prefix, 10 for GetKMLZona and
            // the closing parenthesis.
            append("GeneratedJsonAdapter(").append("GetKMLZona"). append(')')
        }
    }
}
