/*
 * Converts active-subscription responses between JSON and GetSottoscrizioniAttive for Moshi.
 * fromJson matches each key against options, reads matched values into local variables, and skips
 * anything else. It builds the object only after endObject, so a missing status surfaces at that
 * point. toJson writes status, code, msg and results back in that order.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import it.norrezo.android.parkappy.model.Subscription

class GetSottoscrizioniAttiveJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GetSottoscrizioniAttive>() {
    /**
     * The indexes follow this order: status 0, code 1, msg 2, results 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "msg",
            "results")

    private val statusAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
            "status")

    private val codeAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
            "code")

    /**
     * The list type is built at runtime, so Moshi can choose the adapter for its Subscription
     * elements.
     */
    private val resultsAdapter: JsonAdapter<List<Subscription>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Subscription::class.java),
            setOf(), "results")

    override fun fromJson(reader: JsonReader): GetSottoscrizioniAttive {
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var results: List<Subscription>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for status throws here; an absent status throws only when the object
                // is built.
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
        // Example: {"code":"1","results":[]} has no status key, so missingProperty throws here
        // even though the other keys were read.
        return GetSottoscrizioniAttive(
            status = status ?: throw Util.missingProperty("status", "status", reader),
            code = code,
            message = message,
            results = results
        )
    }

    override fun toJson(writer: JsonWriter, attive: GetSottoscrizioniAttive?) {
        if (attive == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Fields are written in the same order as the options keys, whatever order they had in the
        // input.
        writer.beginObject()
        writer.name("status")
        statusAdapter.toJson(writer, attive.status)
        writer.name("code")
        codeAdapter.toJson(writer, attive.code)
        writer.name("msg")
        codeAdapter.toJson(writer, attive.message)
        writer.name("results")
        resultsAdapter.toJson(writer, attive.results)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity 45 is 21 characters of prefix, plus 23 for GetSottoscrizioniAttive, plus 1
        // for the closing parenthesis.
        return buildString(45) {
            append("GeneratedJsonAdapter(").append("GetSottoscrizioniAttive"). append(')')
        }
    }
}
