/*
 * Converts parking-history responses between JSON and GetParkingHistory for Moshi. fromJson fills
 * a local variable for each matched key, skips unknown keys, and checks for the required status
 * only once the object has closed. The ticket list is handed to whatever adapter Moshi supplies
 * for ParkingTicket. toJson writes all five fields back in a fixed order under their JSON names.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import it.norrezo.android.parkappy.model.ParkingTicket

class GetParkingHistoryJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GetParkingHistory>() {
    /**
     * The indexes follow this order: status 0, code 1, msg 2, executionTime 3, results 4.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "msg",
            "executionTime", "results")

    private val statusAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
            "status")

    private val codeAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
            "code")

    /**
     * The boxed java.lang.Float type lets the adapter's value type stay nullable, which matches
     * the Float? property.
     */
    private val executionTimeAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
            setOf(), "executionTime")

    private val resultsAdapter: JsonAdapter<List<ParkingTicket>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, ParkingTicket::class.java),
            setOf(), "results")

    override fun fromJson(reader: JsonReader): GetParkingHistory {
        var status: String? = null
        var code: String? = null
        var message: String? = null
        var executionTime: Float? = null
        var results: List<ParkingTicket>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If status is present but null, this fails right away instead of waiting for the
                // check after the loop.
                0 -> status = statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                        "status", reader)

                1 -> code = codeAdapter.fromJson(reader)

                2 -> message = codeAdapter.fromJson(reader)

                3 -> executionTime = executionTimeAdapter.fromJson(reader)

                // Each element of the list is decoded by the adapter Moshi resolves for
                // ParkingTicket.
                4 -> results = resultsAdapter.fromJson(reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value after its name leaves the reader on the next key; a
                    // nested object or array is skipped as a whole.
                    reader.skipValue()
                }
            }
        }
        // This must follow the loop, which stops only when hasNext sees the closing brace.
        reader.endObject()
        return GetParkingHistory(
            status = status ?: throw Util.missingProperty("status", "status", reader),
            code = code,
            message = message,
            executionTime = executionTime,
            results = results
        )
    }

    override fun toJson(writer: JsonWriter, history: GetParkingHistory?) {
        // A null value is refused here instead of being written as a JSON null.
        if (history == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        statusAdapter.toJson(writer, history.status)
        writer.name("code")
        codeAdapter.toJson(writer, history.code)
        writer.name("msg")
        codeAdapter.toJson(writer, history.message)
        writer.name("executionTime")
        executionTimeAdapter.toJson(writer, history.executionTime)
        writer.name("results")
        resultsAdapter.toJson(writer, history.results)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity 39 is 21 characters of prefix, plus 17 for GetParkingHistory, plus 1 for
        // the closing parenthesis.
        return buildString(39) {
            append("GeneratedJsonAdapter(").append("GetParkingHistory"). append(')')
        }
    }
}
