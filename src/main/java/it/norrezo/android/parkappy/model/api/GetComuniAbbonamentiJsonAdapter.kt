/*
 * Converts between a JSON object with the keys status, code, msg and results and a
 * GetComuniAbbonamenti, in both directions. fromJson reads the keys in any order. Each key's value
 * goes to the adapter for that field's type, and the object is built only after the closing brace
 * has been consumed. toJson always writes the four keys in one fixed order. Only status is
 * required: a JSON null or an absent status throws, while code, msg and results may be null or
 * missing.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import it.norrezo.android.parkappy.model.ResultComuni

class GetComuniAbbonamentiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GetComuniAbbonamenti>() {
  private val options: JsonReader.Options = JsonReader.Options.of("status", "code",
      "msg", "results")

  /**
   * Both string adapters come from the same String lookup. The rule that status is never null is
   * enforced in fromJson by the ?: throw, not by this adapter.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "status")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "code")

  private val nullableResultComuniAdapter: JsonAdapter<ResultComuni?> =
      moshi.adapter(ResultComuni::class.java, emptySet(), "results")

  /**
   * The capacity 42 is the exact length of GeneratedJsonAdapter(GetComuniAbbonamenti): 21 + 20 + 1
   * characters.
   */
  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("GetComuniAbbonamenti").append(')') }

  override fun fromJson(reader: JsonReader): GetComuniAbbonamenti {
    var status: String? = null
    var code: String? = null
    var msg: String? = null
    var results: ResultComuni? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // The index is the key's position in options, so 0 is status and 3 is results. A key that
      // appears twice simply overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        1 -> code = nullableStringAdapter.fromJson(reader)
        2 -> msg = nullableStringAdapter.fromJson(reader)
        3 -> results = nullableResultComuniAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GetComuniAbbonamenti(
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = msg,
        results = results
    )
  }

  override fun toJson(writer: JsonWriter, value: GetComuniAbbonamenti?) {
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
    nullableResultComuniAdapter.toJson(writer, value.results)
    writer.endObject()
  }
}
