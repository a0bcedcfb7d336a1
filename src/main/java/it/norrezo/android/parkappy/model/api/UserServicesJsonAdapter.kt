/*
 * Converts UserServices to and from a JSON object with Moshi. fromJson reads keys in any order and
 * matches each one by index against options. It hands each value to a string, nullable-string or
 * string-list adapter, then builds the object after the JSON object closes. toJson writes all five
 * keys in a fixed order and passes null optional values through to their adapters.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class UserServicesJsonAdapter(
    moshi: Moshi
) : JsonAdapter<UserServices>() {
    /**
     * Indices 0 to 4 are the branches of fromJson's when, so reordering these names without
     * updating it would send values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status",
        "code", "message", "services")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "apiAction")

    /**
     * It has the same type as stringAdapter, but its null results are stored, while fromJson
     * rejects nulls from stringAdapter.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "code")

    private val listStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java,
        String::class.java), emptySet(), "services")

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("UserServices").append(')')
    }

    override fun fromJson(reader: JsonReader): UserServices {
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var services: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // For an unlisted key selectName returns -1, so
            // {"api_action":"x","status":"ok","extra":1} fills two fields and skips extra.
            when (reader.selectName(options)) {
                // An explicit JSON null for api_action or status fails here at once, whereas null
                // code, message or services is kept.
                0 -> apiAction = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiAction",
                        "api_action", reader)
                1 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                        "status", reader)
                2 -> code = nullableStringAdapter.fromJson(reader)
                3 -> message = nullableStringAdapter.fromJson(reader)
                4 -> services = listStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing required key is caught only here, after the whole object is read, and missing
        // optional keys stay null.
        return UserServices(
            apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action",
                reader),
            status = status ?: throw Util.missingProperty("status", "status", reader),
            code = code,
            message = message,
            services = services
        )
    }

    override fun toJson(writer: JsonWriter, value_: UserServices?) {
        if (value_ == null) {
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
        writer.name("services")
        listStringAdapter.toJson(writer, value_.services)
        writer.endObject()
    }
}
