/*
 * Reads and writes a GetComuni as a JSON object with the keys status, code, msg and results. The
 * JSON key msg fills the message property. fromJson collects values into local nullables while
 * walking the object, closes it, and only then checks that status was seen. toJson emits the same
 * four keys in options order. Unknown keys are dropped when reading, so they never survive a
 * read-then-write round trip.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import it.norrezo.android.parkappy.model.ResultComuni

class GetComuniJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GetComuni>() {
  private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "msg",
      "results")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "code")

  private val nullableResultComuniAdapter: JsonAdapter<ResultComuni?> =
      moshi.adapter(ResultComuni::class.java, emptySet(), "results")

  /**
   * The capacity 31 matches GeneratedJsonAdapter(GetComuni) exactly: 21 + 9 + 1 characters.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("GetComuni").append(')') }

  override fun fromJson(reader: JsonReader): GetComuni {
    var status: String? = null
    var code: String? = null
    var msg: String? = null
    var results: ResultComuni? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A present key with a JSON null fails here via unexpectedNull. An absent key fails later
        // via missingProperty, so each case throws its own error.
        0 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
            reader)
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
    // endObject runs before the status check. So a missing status is only reported after the whole
    // object has been read.
    reader.endObject()
    return GetComuni(
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = msg,
        results = results
    )
  }

  override fun toJson(writer: JsonWriter, value: GetComuni?) {
    // This adapter has no null form. Callers that may pass null must use nullSafe(), as the
    // message says.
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
