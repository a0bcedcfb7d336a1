/*
 * Converts MenuItem to and from JSON. fromJson reads each known name into a nullable local through
 * one of three adapters obtained from Moshi at construction, and skips unknown names. After the
 * object ends, it builds MenuItem, throwing if a required field is missing. toJson writes all
 * eight names in the same order as the options table.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class MenuItemJsonAdapter(moshi: Moshi) : JsonAdapter<MenuItem>() {
    /**
     * The index order here must match the branches in fromJson: id is 0, type is 5 and index is 7.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "url", "android_package_name",
            "alternative_url", "type", "image", "index")

    /**
     * Used only for the required id and type. It yields null on a JSON null, which fromJson turns
     * into an error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val mapAdapter: JsonAdapter<Map<String, String>?> = moshi.adapter(Types.newParameterizedType(Map::class.java,
            String::class.java, String::class.java), emptySet(), "name")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "url")

    override fun fromJson(reader: JsonReader): MenuItem {
        reader.beginObject()
        var id: String? = null
        var name: Map<String, String>? = null
        var url: String? = null
        var androidPackageName: String? = null
        var alternativeUrl: String? = null
        var type: String? = null
        var image: String? = null
        var index: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A null id fails here through unexpectedNull, while an id that never appears
                // fails later through missingProperty.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> name = mapAdapter.fromJson(reader)
                2 -> url = nullableStringAdapter.fromJson(reader)
                3 -> androidPackageName = nullableStringAdapter.fromJson(reader)
                4 -> alternativeUrl = nullableStringAdapter.fromJson(reader)
                5 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                6 -> image = nullableStringAdapter.fromJson(reader)
                7 -> index = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // selectName does not consume an unmatched name, so the name is skipped before
                    // its value.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"id":"1","url":null} ends the loop with type still null, so construction
        // throws for type, while url simply stays null.
        return MenuItem(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name,
            url = url,
            androidPackageName = androidPackageName,
            alternativeUrl = alternativeUrl,
            type = type ?: throw Util.missingProperty("type", "type", reader),
            image = image,
            index = index
        )
    }

    /**
     * Throws on a null value instead of writing null, so callers that may pass null must wrap the
     * adapter with nullSafe.
     */
    override fun toJson(writer: JsonWriter, value_: MenuItem?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("name")
        mapAdapter.toJson(writer, value_.name)
        writer.name("url")
        nullableStringAdapter.toJson(writer, value_.url)
        writer.name("android_package_name")
        nullableStringAdapter.toJson(writer, value_.androidPackageName)
        writer.name("alternative_url")
        nullableStringAdapter.toJson(writer, value_.alternativeUrl)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("image")
        nullableStringAdapter.toJson(writer, value_.image)
        writer.name("index")
        nullableStringAdapter.toJson(writer, value_.index)
        writer.endObject()
    }

    /**
     * Capacity 30 is the label's exact length: 21 for the prefix, 8 for the name and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("MenuItem").append(')')
    }
}
