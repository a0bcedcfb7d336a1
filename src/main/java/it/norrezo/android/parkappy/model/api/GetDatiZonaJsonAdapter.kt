/*
 * Reads and writes a GetDatiZona as a JSON object with status, code, msg and zona. Unlike the
 * other responses, the payload key here is zona, not results. fromJson skips unknown keys, rejects
 * a null or missing status, and builds the object after closing it. toJson writes the four keys in
 * fixed order through the matching typed adapters.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import it.norrezo.android.parkappy.model.Zona

class GetDatiZonaJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GetDatiZona>() {
  /**
   * The index order here is status 0, code 1, msg 2, zona 3. The when branches in fromJson rely on
   * this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "msg",
      "zona")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "status")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "code")

  private val nullableZonaAdapter: JsonAdapter<Zona?> = moshi.adapter(Zona::class.java,
      emptySet(), "zona")

  /**
   * The capacity 33 equals the length of GeneratedJsonAdapter(GetDatiZona): 21 + 11 + 1
   * characters.
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("GetDatiZona").append(')') }

  override fun fromJson(reader: JsonReader): GetDatiZona {
    var status: String? = null
    var code: String? = null
    var msg: String? = null
    var zona: Zona? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        1 -> code = nullableStringAdapter.fromJson(reader)
        2 -> msg = nullableStringAdapter.fromJson(reader)
        3 -> zona = nullableZonaAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // The object is closed before status is checked, so a missing-status error is raised after all
    // keys have been read.
    reader.endObject()
    return GetDatiZona(
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = msg,
        zona = zona
    )
  }

  override fun toJson(writer: JsonWriter, value: GetDatiZona?) {
    // A null GetDatiZona is rejected outright. Wrap the adapter in nullSafe() to allow writing
    // null.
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
    writer.name("zona")
    nullableZonaAdapter.toJson(writer, value.zona)
    writer.endObject()
  }
}
