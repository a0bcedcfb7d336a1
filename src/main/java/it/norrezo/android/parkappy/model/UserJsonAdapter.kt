/*
 * Converts User objects to and from JSON for Moshi, mapping is_private_email to isPrivateEmail and
 * using every other property name as its own key. fromJson collects fields in any key order and
 * skips unknown keys. It rejects explicit nulls for the five required fields as they are read, and
 * their absence after the object closes, while metadata stays optional. toJson emits all six keys
 * in a fixed order. The three nested adapters, built once from the supplied Moshi instance, serve
 * both directions.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class UserJsonAdapter(
  moshi: Moshi
) : JsonAdapter<User>() {
  /**
   * Each name's position in this list is its branch number in fromJson's when, so the two must
   * change together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "surname", "email",
      "is_private_email", "metadata")

  /**
   * Shared by id, name, surname and email.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "isPrivateEmail")

  /**
   * The Map<String, String> type is built at runtime because Map::class.java on its own carries no
   * type arguments for the keys and values.
   */
  private val metadataAdapter: JsonAdapter<Map<String, String>?> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java), emptySet(),
      "metadata")

  override fun fromJson(reader: JsonReader): User {
    reader.beginObject()
    var id: String? = null
    var name: String? = null
    var surname: String? = null
    var email: String? = null
    var isPrivateEmail: Boolean? = null
    var metadata: Map<String, String>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = stringAdapter.fromJson(reader)
          if (id == null) {
            throw Util.unexpectedNull("id", "id", reader)
          }
        }
        1 -> {
          name = stringAdapter.fromJson(reader)
          if (name == null) {
            throw Util.unexpectedNull("name", "name", reader)
          }
        }
        2 -> {
          surname = stringAdapter.fromJson(reader)
          if (surname == null) {
            throw Util.unexpectedNull("surname", "surname", reader)
          }
        }
        3 -> {
          email = stringAdapter.fromJson(reader)
          if (email == null) {
            throw Util.unexpectedNull("email", "email", reader)
          }
        }
        4 -> {
          isPrivateEmail = booleanAdapter.fromJson(reader)
          if (isPrivateEmail == null) {
            throw Util.unexpectedNull("isPrivateEmail", "is_private_email", reader)
          }
        }
        // Metadata may be null or absent; both cases leave the property null without an error.
        5 -> metadata = metadataAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The first missing key in this order is the one reported; for example, an object holding
    // every key but email passes the loop and fails at the email check.
    if (id == null) {
      throw Util.missingProperty("id", "id", reader)
    }
    if (name == null) {
      throw Util.missingProperty("name", "name", reader)
    }
    if (surname == null) {
      throw Util.missingProperty("surname", "surname", reader)
    }
    if (email == null) {
      throw Util.missingProperty("email", "email", reader)
    }
    if (isPrivateEmail == null) {
      throw Util.missingProperty("isPrivateEmail", "is_private_email", reader)
    }
    return User(
        id = id,
        name = name,
        surname = surname,
        email = email,
        isPrivateEmail = isPrivateEmail,
        metadata = metadata
    )
  }

  override fun toJson(writer: JsonWriter, value_: User?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("surname")
    stringAdapter.toJson(writer, value_.surname)
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.name("is_private_email")
    booleanAdapter.toJson(writer, value_.isPrivateEmail)
    writer.name("metadata")
    // A null metadata still has its name written and is passed to the adapter, so the output
    // depends on how the writer handles nulls.
    metadataAdapter.toJson(writer, value_.metadata)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(User)"
}
