/*
 * Converts AcceptanceRequest to and from a JSON object. The JSON keys XaoAppId and saved_response
 * map to the properties appId and savedResponse. fromJson reads each known key by its index in the
 * options table into a nullable local and skips unknown keys. It then builds the object, requiring
 * id, order, version and appId, while the other six may be absent or null. toJson writes all ten
 * keys under their JSON names, so its output uses the same key names that fromJson reads. Nested
 * lists and saved responses use whatever adapters the supplied Moshi instance returns for those
 * types.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class AcceptanceRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AcceptanceRequest>() {
  /**
   * Indices here drive the when in fromJson, so the order must stay in step with the branches
   * below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id",
      "title",
      "text",
      "values",
      "link",
      "order",
      "version",
      "XaoAppId",
      "saved_response",
      "ask")

  /**
   * One non-null Int adapter reads and writes id, order and version.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "title")

  private val nullableListOfAcceptanceRequestValueAdapter:
      JsonAdapter<List<AcceptanceRequestValue>?> =
      moshi.adapter<List<AcceptanceRequestValue>?>(Types.newParameterizedType(List::class.java,
      AcceptanceRequestValue::class.java), emptySet(), "values")

  /**
   * The non-null String adapter is used only for appId; title, text and link go through the
   * nullable one.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "appId")

  private val nullableAcceptanceRequestSavedResponseAdapter:
      JsonAdapter<AcceptanceRequestSavedResponse?> =
      moshi.adapter(AcceptanceRequestSavedResponse::class.java, emptySet(), "savedResponse")

  /**
   * javaObjectType asks for the boxed Boolean, so a JSON null for ask is accepted instead of
   * failing.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ask")

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("AcceptanceRequest").append(')') }

  override fun fromJson(reader: JsonReader): AcceptanceRequest {
    // The locals start as null so that a key missing from the object can be detected when the
    // result is built.
    var id: Int? = null
    var title: String? = null
    var text: String? = null
    var values: List<AcceptanceRequestValue>? = null
    var link: String? = null
    var order: Int? = null
    var version: Int? = null
    var appId: String? = null
    var savedResponse: AcceptanceRequestSavedResponse? = null
    var ask: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> {
            // A JSON null for id, order or version fails at once with unexpectedNull, naming the
            // property and its JSON key.
            id = intAdapter.fromJson(reader)
            if (id == null) {
                throw Util.unexpectedNull("id", "id", reader)
            }
        }
        1 -> title = nullableStringAdapter.fromJson(reader)
        2 -> text = nullableStringAdapter.fromJson(reader)
        3 -> values = nullableListOfAcceptanceRequestValueAdapter.fromJson(reader)
        4 -> link = nullableStringAdapter.fromJson(reader)
        5 -> {
            order = intAdapter.fromJson(reader)
            if (order == null) {
                throw Util.unexpectedNull("order", "order", reader)
            }
        }
        6 -> {
            version = intAdapter.fromJson(reader)
            if (version == null) {
                throw Util.unexpectedNull("version", "version", reader)
            }
        }
        7 -> {
            appId = stringAdapter.fromJson(reader)
            if (appId == null) {
                // The error names both the property appId and the JSON key XaoAppId.
                throw Util.unexpectedNull("appId", "XaoAppId", reader)
            }
        }
        8 -> savedResponse = nullableAcceptanceRequestSavedResponseAdapter.fromJson(reader)
        // Optional locals stay null both when the key is absent and when it holds null.
        9 -> ask = nullableBooleanAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are skipped together with their whole value, nested objects included.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Required values are checked in argument order. For example,
    // {"id":1,"version":2,"XaoAppId":"a"} passes id and then throws missingProperty for order.
    return AcceptanceRequest(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        title = title,
        text = text,
        values = values,
        link = link,
        order = order ?: throw Util.missingProperty("order", "order", reader),
        version = version ?: throw Util.missingProperty("version", "version", reader),
        appId = appId ?: throw Util.missingProperty("appId", "XaoAppId", reader),
        savedResponse = savedResponse,
        ask = ask
    )
  }

  override fun toJson(writer: JsonWriter, value_: AcceptanceRequest?) {
    // A null top-level value is rejected; wrapping the adapter with nullSafe handles null values.
    if (value_ == null) {
        throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in declaration order under their JSON names.
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value_.title)
    writer.name("text")
    nullableStringAdapter.toJson(writer, value_.text)
    writer.name("values")
    nullableListOfAcceptanceRequestValueAdapter.toJson(writer, value_.values)
    writer.name("link")
    nullableStringAdapter.toJson(writer, value_.link)
    writer.name("order")
    intAdapter.toJson(writer, value_.order)
    writer.name("version")
    intAdapter.toJson(writer, value_.version)
    writer.name("XaoAppId")
    stringAdapter.toJson(writer, value_.appId)
    writer.name("saved_response")
    nullableAcceptanceRequestSavedResponseAdapter.toJson(writer, value_.savedResponse)
    writer.name("ask")
    nullableBooleanAdapter.toJson(writer, value_.ask)
    writer.endObject()
  }
}
