/*
 * Converts a GetCostoSosta to and from a JSON object with five keys: status, code, msg,
 * executionTime and results. fromJson dispatches on each key's index in options and stores values
 * in locals. After endObject it checks that status is present, then builds the object. Only status
 * must be non-null. executionTime is an optional float, and results is an optional
 * ResultGetCostoSosta. toJson writes all five keys in options order.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import it.norrezo.android.parkappy.model.ResultGetCostoSosta

class GetCostoSostaJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GetCostoSosta>() {
  private val options: JsonReader.Options = JsonReader.Options.of("status", "code",
      "msg", "executionTime", "results")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "status")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "code")

  /**
   * javaObjectType asks for the boxed java.lang.Float adapter, so a JSON null can be represented
   * as a null executionTime.
   */
  private val nullableFloatAdapter: JsonAdapter<Float?> =
      moshi.adapter(Float::class.javaObjectType, emptySet(), "executionTime")

  private val nullableResultGetCostoSostaAdapter: JsonAdapter<ResultGetCostoSosta?> =
      moshi.adapter(ResultGetCostoSosta::class.java, emptySet(), "results")

  /**
   * The capacity 35 is the length of GeneratedJsonAdapter(GetCostoSosta): 21 + 13 + 1 characters.
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("GetCostoSosta").append(')') }

  override fun fromJson(reader: JsonReader): GetCostoSosta {
    var status: String? = null
    var code: String? = null
    var msg: String? = null
    var executionTime: Float? = null
    var results: ResultGetCostoSosta? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Indexes 0 to 4 follow the options order, so index 3 is executionTime. selectName returns
      // -1 for any other key.
      when (reader.selectName(options)) {
        0 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        1 -> code = nullableStringAdapter.fromJson(reader)
        2 -> msg = nullableStringAdapter.fromJson(reader)
        3 -> executionTime = nullableFloatAdapter.fromJson(reader)
        4 -> results = nullableResultGetCostoSostaAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GetCostoSosta(
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = msg,
        executionTime = executionTime,
        results = results
    )
  }

  override fun toJson(writer: JsonWriter, value: GetCostoSosta?) {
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
    // executionTime sits between msg and results, mirroring options. When reading, key order does
    // not matter.
    writer.name("executionTime")
    nullableFloatAdapter.toJson(writer, value.executionTime)
    writer.name("results")
    nullableResultGetCostoSostaAdapter.toJson(writer, value.results)
    writer.endObject()
  }
}
