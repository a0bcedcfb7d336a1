/*
 * Maps PostLogin to and from JSON with Moshi. fromJson reads up to eight keys, in any order, into
 * locals and builds the object once the JSON object closes. Only api_action and status are
 * required; the other six stay null when absent. Four adapters serve the eight fields: a non-null
 * String, a nullable String, an Any? and an Int?. Each adapter is reused for every field of its
 * type in both fromJson and toJson. toJson writes all eight keys in the same order as options.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PostLoginJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PostLogin>() {
  private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status", "code",
      "message", "change_device", "user_data", "locked_until", "current_timestamp")

  private val apiActionAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "apiAction")

  private val codeAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "code")

  private val changeDeviceAdapter: JsonAdapter<Any?> = moshi.adapter<Any?>(Any::class.java,
      emptySet(), "changeDevice")

  /**
   * javaObjectType gives the boxed Integer, whose Moshi adapter accepts null. Int::class.java
   * would be the primitive int, whose adapter rejects null, so a JSON null in locked_until or
   * current_timestamp would then fail.
   */
  private val lockedUntilAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
      emptySet(), "lockedUntil")

  /**
   * The capacity of 31 is the exact length of the result: 21 for the prefix, 9 for PostLogin and 1
   * for the parenthesis.
   */
  public override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("PostLogin").append(')') }

  public override fun fromJson(reader: JsonReader): PostLogin {
    var apiAction: String? = null
    var status: String? = null
    var code: String? = null
    var message: String? = null
    var changeDevice: Any? = null
    var userData: Any? = null
    var lockedUntil: Int? = null
    var currentTimestamp: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> apiAction = apiActionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiAction",
            "api_action", reader)
        1 -> status = apiActionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        2 -> code = codeAdapter.fromJson(reader)
        3 -> message = codeAdapter.fromJson(reader)
        4 -> changeDevice = changeDeviceAdapter.fromJson(reader)
        // user_data shares the Any adapter, so a nested object arrives as a Map whose numbers are
        // Double, not as a typed model.
        5 -> userData = changeDeviceAdapter.fromJson(reader)
        6 -> lockedUntil = lockedUntilAdapter.fromJson(reader)
        // This value is read through the Int adapter, so a fractional or too-large number such as
        // 1.5 fails the read instead of being truncated.
        7 -> currentTimestamp = lockedUntilAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return PostLogin(
        apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = message,
        changeDevice = changeDevice,
        userData = userData,
        lockedUntil = lockedUntil,
        currentTimestamp = currentTimestamp
    )
  }

  public override fun toJson(writer: JsonWriter, value_: PostLogin?) {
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
    changeDeviceAdapter.toJson(writer, value_.changeDevice)
    writer.name("user_data")
    changeDeviceAdapter.toJson(writer, value_.userData)
    writer.name("locked_until")
    lockedUntilAdapter.toJson(writer, value_.lockedUntil)
    writer.name("current_timestamp")
    lockedUntilAdapter.toJson(writer, value_.currentTimestamp)
    writer.endObject()
  }
}
