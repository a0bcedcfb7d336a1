/*
 * Converts ResultAbbonamenti to and from JSON. No key is required: fromJson fills whichever of the
 * four keys appear, leaves the rest null and throws nothing for a missing key. toJson writes all
 * four keys back in table order.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class ResultAbbonamentiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ResultAbbonamenti>() {
  private val options: JsonReader.Options = JsonReader.Options.of("server_timestamp", "server_date",
      "executionTime", "abbonamenti")

  /**
   * Shared by server_timestamp and server_date. Unlike in the ParkingTicket adapter, its result is
   * stored without an unexpectedNull check.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "serverTimestamp")

  private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
      emptySet(), "executionTime")

  /**
   * The parameterized List<Abbonamento> type makes Moshi supply a list adapter that decodes each
   * element with the adapter it finds for Abbonamento.
   */
  private val abbonamentiListAdapter: JsonAdapter<List<Abbonamento>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Abbonamento::class.java),
      emptySet(), "abbonamenti")

  override fun toString(): String = "GeneratedJsonAdapter(ResultAbbonamenti)"

  override fun fromJson(reader: JsonReader): ResultAbbonamenti {
    reader.beginObject()
    var serverTimestamp: String? = null
    var serverDate: String? = null
    var executionTime: Float? = null
    var abbonamenti: List<Abbonamento>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> serverTimestamp = stringAdapter.fromJson(reader)
        1 -> serverDate = stringAdapter.fromJson(reader)
        2 -> executionTime = nullableFloatAdapter.fromJson(reader)
        // A repeated key replaces the earlier list rather than appending to it.
        3 -> abbonamenti = abbonamentiListAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ResultAbbonamenti(
        serverTimestamp = serverTimestamp,
        serverDate = serverDate,
        executionTime = executionTime,
        abbonamenti = abbonamenti
    )
  }

  override fun toJson(writer: JsonWriter, resultAbbonamenti: ResultAbbonamenti?) {
    if (resultAbbonamenti == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys go out in the same order as the options table. Because toJson and fromJson use the same
    // key strings, the output decodes back through this adapter.
    writer.beginObject()
    writer.name("server_timestamp")
    stringAdapter.toJson(writer, resultAbbonamenti.serverTimestamp)
    writer.name("server_date")
    stringAdapter.toJson(writer, resultAbbonamenti.serverDate)
    writer.name("executionTime")
    nullableFloatAdapter.toJson(writer, resultAbbonamenti.executionTime)
    writer.name("abbonamenti")
    abbonamentiListAdapter.toJson(writer, resultAbbonamenti.abbonamenti)
    writer.endObject()
  }
}
