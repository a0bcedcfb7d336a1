/*
 * Converts GetZona to and from JSON. fromJson collects status, code, msg and results in one pass
 * over the object's keys and builds the value once the object closes. toJson writes the same four
 * keys back in that order.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import it.norrezo.android.parkappy.model.ResultZona

class GetZonaJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GetZona>() {
  private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "msg",
      "results")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "code")

  private val resultZonaAdapter: JsonAdapter<ResultZona?> =
      moshi.adapter(ResultZona::class.java, emptySet(), "results")

  override fun toString(): String = "GeneratedJsonAdapter(${"GetZona"})"

  override fun fromJson(reader: JsonReader): GetZona {
    var status: String? = null
    var code: String? = null
    var message: String? = null
    var results: ResultZona? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Branch numbers are positions in options, so reordering that list without the branches
      // would store values in the wrong fields. Keys not in the list, including "result", land in
      // -1.
      when (reader.selectName(options)) {
        0 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
            reader)
        1 -> code = nullableStringAdapter.fromJson(reader)
        2 -> message = nullableStringAdapter.fromJson(reader)
        3 -> results = resultZonaAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only status is required: {} fails here because status is missing, while {"status":"x"}
    // yields a GetZona with code, message and results all null.
    return GetZona(
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = message,
        results = results
    )
  }

  override fun toJson(writer: JsonWriter, value_: GetZona?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // The result getter is not written, because only constructor properties are serialized here.
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("code")
    nullableStringAdapter.toJson(writer, value_.code)
    writer.name("msg")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("results")
    resultZonaAdapter.toJson(writer, value_.results)
    writer.endObject()
  }
}
