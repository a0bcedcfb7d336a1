/*
 * Maps a requestChangeDevice reply to RequestChangeDevice and back. fromJson reads the object's
 * keys in any order, selects each by its index in options and constructs the data class after
 * endObject. toJson writes api_action, status, code, message and change_device in that order. The
 * four string fields share one String adapter, and change_device goes through Moshi's adapter for
 * Any.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter for [RequestChangeDevice].
 */
class RequestChangeDeviceJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RequestChangeDevice>() {
  /**
   * The order fixes the indexes checked in fromJson: 0=api_action, 1=status, 2=code, 3=message,
   * 4=change_device.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status", "code",
      "message", "change_device")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "apiAction")

  /**
   * For Any, Moshi decodes by JSON shape: objects become Map, arrays become List, numbers become
   * Double, and strings and booleans stay as they are. On writing, the runtime type picks the
   * adapter.
   */
  private val changeDeviceAdapter: JsonAdapter<Any> =
      moshi.adapter(Any::class.java, emptySet(), "changeDevice")

  override fun toString(): String = buildString(41) {
    append("GeneratedJsonAdapter(").append("RequestChangeDevice").append(')')
  }

  override fun fromJson(reader: JsonReader): RequestChangeDevice? {
    var apiAction: String? = null
    var status: String? = null
    var code: String? = null
    var message: String? = null
    var changeDevice: Any? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // selectName does not consume a name it cannot match, so the name is skipped before its
          // value, and unknown keys are ignored.
          reader.skipName()
          reader.skipValue()
        }
        // api_action and status are required; the other keys accept both null and absence.
        0 -> apiAction = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiAction",
            "api_action", reader)
        1 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        2 -> code = stringAdapter.fromJson(reader)
        3 -> message = stringAdapter.fromJson(reader)
        4 -> changeDevice = changeDeviceAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    // A missing api_action throws first, then a missing status. change_device, code and message
    // may stay null, and a repeated key keeps its last value.
    return RequestChangeDevice(
        apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = message,
        changeDevice = changeDevice
    )
  }

  override fun toJson(writer: JsonWriter, value: RequestChangeDevice?) {
    // A null value is refused rather than written as JSON null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("api_action")
    stringAdapter.toJson(writer, value.apiAction)
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.name("code")
    stringAdapter.toJson(writer, value.code)
    writer.name("message")
    stringAdapter.toJson(writer, value.message)
    writer.name("change_device")
    changeDeviceAdapter.toJson(writer, value.changeDevice)
    writer.endObject()
  }
}
