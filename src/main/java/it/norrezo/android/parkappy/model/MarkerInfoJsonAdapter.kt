/*
 * Reads and writes MarkerInfo JSON, where both fields are optional and default to null. fromJson
 * tracks in a bitmask which fields the object named. It then calls the plain constructor when both
 * fields were present. Otherwise it calls the Kotlin defaults constructor, which is looked up by
 * reflection once and cached.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MarkerInfoJsonAdapter(moshi: Moshi) : JsonAdapter<MarkerInfo>() {
    private val options: JsonReader.Options = JsonReader.Options.of("title", "snippet")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "title")

    /**
     * Volatile, so a cached constructor is visible to other threads. Concurrent first calls may
     * each look it up, and either lookup is stored.
     */
    @Volatile
    private var constructorRef: Constructor<MarkerInfo>? = null

    override fun fromJson(reader: JsonReader): MarkerInfo {
        var title: String? = null
        var snippet: String? = null
        // Starts with every bit set. Bit 0 stands for title and bit 1 for snippet, and a set bit
        // means that parameter takes its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    title = stringAdapter.fromJson(reader)
                    // An explicit JSON null still clears the bit, so the null is passed as read
                    // rather than taking the default.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    snippet = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: if only title is present, mask0 ends as 0xfffffffe. Bit 1 is still set, so the
        // defaults constructor gives snippet its default value.
        if (mask0 == 0xfffffffc.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return MarkerInfo(
                title = title,
                snippet = snippet
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val constructor = this.constructorRef ?:
                    MarkerInfo::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                            Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return constructor.newInstance(
                title,
                snippet,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: MarkerInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("title")
        stringAdapter.toJson(writer, value_.title)
        writer.name("snippet")
        stringAdapter.toJson(writer, value_.snippet)
        writer.endObject()
    }

    /**
     * Capacity 32 equals the label's length: 21 for the prefix, 10 for the name and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("MarkerInfo").append(')')
    }
}
