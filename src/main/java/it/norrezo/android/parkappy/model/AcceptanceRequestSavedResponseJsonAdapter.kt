/*
 * Reads and writes AcceptanceRequestSavedResponse as a JSON object with Moshi. fromJson collects
 * each known name into a nullable local and builds the object only once all three are set. toJson
 * writes the three names in a fixed order. One Int adapter serves both value and version.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AcceptanceRequestSavedResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AcceptanceRequestSavedResponse>() {
    /**
     * The position of each name sets the number matched in fromJson: value is 0, date is 1 and
     * version is 2. Reordering these names means changing the when branches to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("value", "date", "version")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "value")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "date")

    /**
     * The capacity of 52 is the exact result length: 21 characters of prefix, 30 of class name and
     * the closing parenthesis.
     */
    override fun toString(): String = buildString(52) {
        append("GeneratedJsonAdapter(").append("AcceptanceRequestSavedResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): AcceptanceRequestSavedResponse {
        var value_: Int? = null
        var date: String? = null
        var version: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for any of the three fields fails at once. A repeated name
                // overwrites its earlier value, so the last one wins.
                0 -> value_ = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value",
                        reader)
                1 -> date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date", "date", reader)
                2 -> version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version", "version",
                        reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A name absent from the object leaves its local null and raises a missing-property error
        // here, so all three fields are required.
        return AcceptanceRequestSavedResponse(
            value = value_ ?: throw Util.missingProperty("value__", "value", reader),
            date = date ?: throw Util.missingProperty("date", "date", reader),
            version = version ?: throw Util.missingProperty("version", "version", reader))
    }

    override fun toJson(writer: JsonWriter, value_: AcceptanceRequestSavedResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("value")
        intAdapter.toJson(writer, value_.value)
        writer.name("date")
        stringAdapter.toJson(writer, value_.date)
        writer.name("version")
        intAdapter.toJson(writer, value_.version)
        writer.endObject()
    }
}
