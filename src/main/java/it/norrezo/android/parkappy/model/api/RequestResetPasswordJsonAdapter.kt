/*
 * Converts between JSON objects and RequestResetPassword values for Moshi, using the keys
 * api_action, status, code and message. Two String adapters from Moshi are shared across the
 * fields: one for the required apiAction and status, and one for the optional code and message.
 * fromJson collects values into local variables. It builds the object only after the closing
 * brace, where the required fields are checked.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter for [RequestResetPassword].
 */
class RequestResetPasswordJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RequestResetPassword>() {
  /**
   * The order matters, because selectName maps "api_action" to 0 and "message" to 3, matching the
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status",
      "code", "message")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "apiAction")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "code")

  /**
   * 42 is the 21-character prefix plus the 20-character class name plus the closing parenthesis.
   */
  override fun toString(): String = buildString(42) {
    append("GeneratedJsonAdapter(").append("RequestResetPassword").append(')')
  }

  override fun fromJson(reader: JsonReader): RequestResetPassword? {
    var _reader: JsonReader = reader
    var apiAction: String? = null
    var status: String? = null
    var code: String? = null
    var message: String? = null
    _reader.beginObject()
    while (_reader.hasNext()) {
      var _selectedName: Int = _reader.selectName(options)
      // Keys outside options give -1 and are skipped with their values, and a repeated key keeps
      // its last value.
      when (_selectedName) {
        -1 -> {
          _reader.skipName()
          _reader.skipValue()
        }
        // unexpectedNull covers an explicit JSON null, while a key that never appears is caught by
        // missingProperty below.
        0 -> apiAction = stringAdapter.fromJson(_reader) ?: throw Util.unexpectedNull("apiAction",
            "api_action", _reader)
        1 -> status = stringAdapter.fromJson(_reader) ?: throw Util.unexpectedNull("status",
            "status", _reader)
        2 -> code = nullableStringAdapter.fromJson(_reader)
        3 -> message = nullableStringAdapter.fromJson(_reader)
      }
    }
    _reader.endObject()
    // The checks run in argument order, so when both api_action and status are missing, the error
    // names apiAction.
    return RequestResetPassword(
        apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", _reader),
        status = status ?: throw Util.missingProperty("status", "status", _reader),
        code = code,
        message = message
    )
  }

  /**
   * The message is written under the key message, the same key fromJson reads, and a null value
   * throws before the object is opened.
   */
  override fun toJson(writer: JsonWriter, password: RequestResetPassword?) {
    if (password == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("api_action")
    stringAdapter.toJson(writer, password.apiAction)
    writer.name("status")
    stringAdapter.toJson(writer, password.status)
    writer.name("code")
    nullableStringAdapter.toJson(writer, password.code)
    writer.name("message")
    nullableStringAdapter.toJson(writer, password.message)
    writer.endObject()
  }
}
