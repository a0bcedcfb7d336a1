/*
 * Converts JSON objects to GetUserData values and back with Moshi's streaming reader and writer.
 * fromJson walks the object's keys once and hands each value to the String, nullable String or
 * User adapter built in the constructor. Only after the object closes does it check which values
 * were present, then it calls the constructor. toJson writes the five keys in a fixed order with
 * the same adapters.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import it.norrezo.android.parkappy.model.User

class GetUserDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GetUserData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("api_action", "status", "code",
      "message", "user")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "apiAction")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "code")

  private val userAdapter: JsonAdapter<User> = moshi.adapter(User::class.java, emptySet(), "user")

  override fun toString(): String = "GeneratedJsonAdapter(${"GetUserData"})"

  override fun fromJson(reader: JsonReader): GetUserData {
    var apiAction: String? = null
    var status: String? = null
    var code: String? = null
    var message: String? = null
    var user: User? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's position in options, or -1, so the when branches must stay in
      // the same order as the names listed there. A repeated key overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> apiAction = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiAction",
            "api_action", reader)
        1 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        2 -> code = nullableStringAdapter.fromJson(reader)
        3 -> message = nullableStringAdapter.fromJson(reader)
        4 -> user = userAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user", "user",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared fails here. An explicit null for api_action, status or user
    // already failed inside the loop, while code and message may be absent or null.
    return GetUserData(
        apiAction = apiAction ?: throw Util.missingProperty("apiAction", "api_action", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = message,
        user = user ?: throw Util.missingProperty("user", "user", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: GetUserData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("api_action")
    stringAdapter.toJson(writer, value_.apiAction)
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("code")
    nullableStringAdapter.toJson(writer, value_.code)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("user")
    userAdapter.toJson(writer, value_.user)
    writer.endObject()
  }
}
