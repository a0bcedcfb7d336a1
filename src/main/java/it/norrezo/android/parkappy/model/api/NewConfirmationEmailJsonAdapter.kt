/*
 * Converts NewConfirmationEmail between JSON and objects through Moshi. fromJson reads each key
 * once and matches it by its index in options. It checks that api_action and status were present
 * only after the object closes. toJson writes all four keys back in a fixed order. Two String
 * adapters are shared: the non-null one handles api_action and status, and the nullable one
 * handles code and message.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class NewConfirmationEmailJsonAdapter(
  moshi: Moshi
) : JsonAdapter<NewConfirmationEmail>() {
  /**
   * The when branches in fromJson match on the index of each name in this list, so adding or
   * reordering names means renumbering those branches and the matching writes in toJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status", "code",
      "message")

  private val apiActionAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "apiAction")

  private val codeAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "code")

  /**
   * The capacity of 42 is the exact length of the result: 21 for the prefix, 20 for the class name
   * and 1 for the closing parenthesis.
   */
  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("NewConfirmationEmail").append(')') }

  public override fun fromJson(reader: JsonReader): NewConfirmationEmail {
    var apiAction: String? = null
    var status: String? = null
    var code: String? = null
    var message: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for api_action fails here with unexpectedNull, but a missing key fails later
        // with missingProperty. If a key repeats, the last value wins.
        0 -> apiAction = apiActionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiAction",
            "api_action", reader)
        1 -> status = apiActionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        2 -> code = codeAdapter.fromJson(reader)
        3 -> message = codeAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return NewConfirmationEmail(
        apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = message
    )
  }

  public override fun toJson(writer: JsonWriter, value_: NewConfirmationEmail?) {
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
    writer.endObject()
  }
}
