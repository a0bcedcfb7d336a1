/*
 * Reads and writes PermitChangeDevice JSON through Moshi. It works like a four-field response
 * adapter plus a fifth key, change_device. fromJson stores each known key in a local and skips
 * unknown keys. It builds the object after endObject, and fails if api_action or status never
 * appeared.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PermitChangeDeviceJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PermitChangeDevice>() {
  private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status", "code",
      "message", "change_device")

  private val apiActionAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "apiAction")

  private val codeAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "code")

  /**
   * Asking for Any gives Moshi's general object adapter, which returns maps, lists, strings,
   * booleans, doubles or null. For example, {"id":5} arrives as a Map whose value is 5.0.
   */
  private val changeDeviceAdapter: JsonAdapter<Any?> = moshi.adapter<Any?>(Any::class.java,
      emptySet(), "changeDevice")

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("PermitChangeDevice").append(')') }

  public override fun fromJson(reader: JsonReader): PermitChangeDevice {
    var apiAction: String? = null
    var status: String? = null
    var code: String? = null
    var message: String? = null
    var changeDevice: Any? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of the matched name in options, or -1 if there is no match.
      // For example, the key change_device gives 4 and reaches the changeDevice branch.
      when (reader.selectName(options)) {
        0 -> apiAction = apiActionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiAction",
            "api_action", reader)
        1 -> status = apiActionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        2 -> code = codeAdapter.fromJson(reader)
        3 -> message = codeAdapter.fromJson(reader)
        4 -> changeDevice = changeDeviceAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return PermitChangeDevice(
        apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = message,
        changeDevice = changeDevice
    )
  }

  public override fun toJson(writer: JsonWriter, value_: PermitChangeDevice?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("api_action")
    apiActionAdapter.toJson(writer, value_.apiAction)
    writer.name("status")
    apiActionAdapter.toJson(writer, value_.status)
    writer.name("code")
    codeAdapter.toJson(writer, value_.code)
    writer.name("message")
    codeAdapter.toJson(writer, value_.message)
    writer.name("change_device")
    // A null changeDevice is passed to the Any? adapter, which writes it as a JSON null.
    changeDeviceAdapter.toJson(writer, value_.changeDevice)
    writer.endObject()
  }
}
