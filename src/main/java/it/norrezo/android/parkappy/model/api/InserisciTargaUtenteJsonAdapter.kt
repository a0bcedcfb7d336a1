/*
 * Maps InserisciTargaUtente to and from a JSON object with the keys status, code, msg and
 * check_license_plate. fromJson reads the keys in any order into local variables, then builds the
 * value after endObject, requiring only status. toJson emits the four keys in a fixed order.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class InserisciTargaUtenteJsonAdapter(
  moshi: Moshi
) : JsonAdapter<InserisciTargaUtente>() {
  private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "msg",
      "check_license_plate")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "code")

  /**
   * javaObjectType asks for the adapter of the boxed Boolean, which is what lets the flag hold
   * null.
   */
  private val booleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "checkLicensePlate")

  override fun toString(): String = "GeneratedJsonAdapter(${"InserisciTargaUtente"})"

  override fun fromJson(reader: JsonReader): InserisciTargaUtente {
    var status: String? = null
    var code: String? = null
    var message: String? = null
    var checkLicensePlate: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
            reader)
        1 -> code = nullableStringAdapter.fromJson(reader)
        2 -> message = nullableStringAdapter.fromJson(reader)
        // A null or absent check_license_plate leaves the flag null, so callers see three states:
        // true, false or null.
        3 -> checkLicensePlate = booleanAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {"status":"ok","extra":1} skips extra and gives code, message and checkLicensePlate
    // all null. Without status the call throws here.
    return InserisciTargaUtente(
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = message,
        checkLicensePlate = checkLicensePlate
    )
  }

  override fun toJson(writer: JsonWriter, value_: InserisciTargaUtente?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("code")
    nullableStringAdapter.toJson(writer, value_.code)
    writer.name("msg")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("check_license_plate")
    booleanAdapter.toJson(writer, value_.checkLicensePlate)
    writer.endObject()
  }
}
