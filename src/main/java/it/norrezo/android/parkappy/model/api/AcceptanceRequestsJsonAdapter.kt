/*
 * Reads and writes AcceptanceRequests as a five-key JSON object. fromJson gathers values into
 * locals through the options indices, skips unknown keys and builds the object at the end. toJson
 * writes the same keys in the same order. api_action and status are required and non-null; the
 * other keys are optional.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import it.norrezo.android.parkappy.model.AcceptanceRequest

class AcceptanceRequestsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AcceptanceRequests>() {

    /**
     * The index order must match the when branches in fromJson: api_action is 0 and
     * acceptance_requests is 4.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "api_action", "status", "code", "message", "acceptance_requests"
    )

    /**
     * Moshi's String adapter returns null for a JSON null, so non-null values are enforced by the
     * explicit checks in fromJson rather than by this adapter.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "apiAction"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "code"
    )

    /**
     * Each element is decoded by the adapter Moshi supplies for AcceptanceRequest. An absent or
     * null list stays null rather than becoming empty.
     */
    private val acceptanceRequestsAdapter: JsonAdapter<List<AcceptanceRequest>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, AcceptanceRequest::class.java),
        emptySet(), "acceptanceRequests"
    )

    override fun toString(): String = buildString {
        append("GeneratedJsonAdapter(")
        append("AcceptanceRequests")
        append(')')
    }

    override fun fromJson(reader: JsonReader): AcceptanceRequests {
        var apiAction: String? = null
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var acceptanceRequests: List<AcceptanceRequest>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    apiAction = stringAdapter.fromJson(reader)
                    // An explicit "api_action": null fails here with the JSON path. A missing key
                    // is caught later, by missingProperty.
                    if (apiAction == null) {
                        throw Util.unexpectedNull("apiAction", "api_action", reader)
                    }
                }

                1 -> {
                    status = stringAdapter.fromJson(reader)
                    if (status == null) {
                        throw Util.unexpectedNull("status", "status", reader)
                    }
                }

                2 -> {
                    code = nullableStringAdapter.fromJson(reader)
                }

                3 -> {
                    message = nullableStringAdapter.fromJson(reader)
                }

                4 -> {
                    acceptanceRequests = acceptanceRequestsAdapter.fromJson(reader)
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"api_action":"x","status":"ok"} yields code, message and
        // acceptanceRequests all null, while omitting status throws.
        return AcceptanceRequests(
            apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
            status = status ?: throw Util.missingProperty("status", "status", reader),
            code = code,
            message = message,
            acceptanceRequests = acceptanceRequests,
        )
    }

    /**
     * Rejects a null value. Null optional fields are written as JSON null, which the writer drops
     * unless serializeNulls is on.
     */
    override fun toJson(writer: JsonWriter, value: AcceptanceRequests?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("api_action")
        stringAdapter.toJson(writer, value.apiAction)
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("code")
        nullableStringAdapter.toJson(writer, value.code)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.name("acceptance_requests")
        acceptanceRequestsAdapter.toJson(writer, value.acceptanceRequests)
        writer.endObject()
    }
}
