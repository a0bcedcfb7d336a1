/*
 * Maps the configuration response, with the keys status, code, msg and results, to a GetConfig and
 * back. The payload is a Config. fromJson fills locals key by key, skipping any name not in
 * options. It requires a non-null status and builds GetConfig once the object is closed. toJson
 * writes status, code, msg and results in that order, delegating each value to its typed adapter.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import it.norrezo.android.parkappy.model.Config

class GetConfigJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GetConfig>() {
  private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "msg",
      "results")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "code")

  private val nullableConfigAdapter: JsonAdapter<Config?> =
      moshi.adapter(Config::class.java, emptySet(), "results")

  /**
   * The capacity 31 equals the length of GeneratedJsonAdapter(GetConfig): 21 + 9 + 1 characters.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("GetConfig").append(')') }

  override fun fromJson(reader: JsonReader): GetConfig {
    var status: String? = null
    var code: String? = null
    var msg: String? = null
    var results: Config? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for status throws at once. code, msg and results accept null and keep it.
        0 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
            reader)
        1 -> code = nullableStringAdapter.fromJson(reader)
        2 -> msg = nullableStringAdapter.fromJson(reader)
        3 -> results = nullableConfigAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GetConfig(
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = msg,
        results = results
    )
  }

  override fun toJson(writer: JsonWriter, value: GetConfig?) {
    // Throws instead of writing null. Use nullSafe() for nullable values.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.name("code")
    nullableStringAdapter.toJson(writer, value.code)
    writer.name("msg")
    nullableStringAdapter.toJson(writer, value.message)
    writer.name("results")
    nullableConfigAdapter.toJson(writer, value.results)
    writer.endObject()
  }
}
