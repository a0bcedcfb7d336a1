/*
 * Reads and writes ResultZone JSON with Moshi, streaming key by key. The constructor resolves one
 * string, one boxed Float and one list-of-Zona adapter. fromJson collects values into nullable
 * locals and constructs ResultZone only after the closing brace. toJson writes all five keys in
 * option-table order.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class ResultZoneJsonAdapter(moshi: Moshi) : JsonAdapter<ResultZone>() {
  private val options: JsonReader.Options = JsonReader.Options.of("server_timestamp", "server_date",
      "executionTime", "label_zona", "zone")

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "serverTimestamp")

  /**
   * The boxed Float type lets a JSON null map to a null executionTime instead of failing.
   */
  private val floatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
      emptySet(), "executionTime")

  private val zoneListAdapter: JsonAdapter<List<Zona>?> = moshi.adapter(Types.newParameterizedType(List::class.java, Zona::class.java), emptySet(), "zone")

  /**
   * The capacity of 32 is exact: the 21-character prefix, 10 for "ResultZone" and one parenthesis.
   */
  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("ResultZone").append(')') }

  override fun fromJson(reader: JsonReader): ResultZone {
    reader.beginObject()
    var serverTimestamp: String? = null
    var serverDate: String? = null
    var executionTime: Float? = null
    var labelZona: String? = null
    var zone: List<Zona>? = null
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 for a name not listed; that case must
      // skip both the name and its value to keep the reader aligned on the next key.
      when (reader.selectName(options)) {
        0 -> serverTimestamp = stringAdapter.fromJson(reader)
        1 -> serverDate = stringAdapter.fromJson(reader)
        2 -> executionTime = floatAdapter.fromJson(reader)
        3 -> labelZona = stringAdapter.fromJson(reader)
        4 -> zone = zoneListAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ResultZone(
        serverTimestamp = serverTimestamp,
        serverDate = serverDate,
        executionTime = executionTime,
        labelZona = labelZona,
        zone = zone
    )
  }

  override fun toJson(writer: JsonWriter, value: ResultZone?) {
    // A null ResultZone is refused here; callers that want null output wrap this adapter with
    // nullSafe().
    if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    writer.beginObject()
    writer.name("server_timestamp")
    stringAdapter.toJson(writer, value.serverTimestamp)
    writer.name("server_date")
    stringAdapter.toJson(writer, value.serverDate)
    writer.name("executionTime")
    floatAdapter.toJson(writer, value.executionTime)
    writer.name("label_zona")
    stringAdapter.toJson(writer, value.labelZona)
    writer.name("zone")
    zoneListAdapter.toJson(writer, value.zone)
    writer.endObject()
  }
}
