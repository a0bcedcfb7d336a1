/*
 * Converts between JSON objects and StopParkingTicket values for Moshi, using the keys status,
 * code, msg and results. Nested results objects go to the adapter Moshi supplies for
 * ResultStopParkingTicket, so their format is defined there. Only status is required, and the
 * other fields stay null when absent.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import it.norrezo.android.parkappy.model.ResultStopParkingTicket

/**
 * Moshi adapter for [StopParkingTicket].
 */
class StopParkingTicketJsonAdapter(
  moshi: Moshi
) : JsonAdapter<StopParkingTicket>() {
  /**
   * Each key's position here is the index selectName returns: "status" gives 0, "code" 1, "msg" 2
   * and "results" 3.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "code",
      "msg", "results")

  private val statusAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "status")

  private val codeAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "code")

  /**
   * This adapter is looked up once at construction, and reading and writing the nested results
   * object is entirely its job.
   */
  private val resultsAdapter: JsonAdapter<ResultStopParkingTicket> =
      moshi.adapter(ResultStopParkingTicket::class.java, emptySet(), "results")

  /**
   * 39 is the 21-character prefix plus 17 for "StopParkingTicket" plus the closing parenthesis.
   */
  override fun toString(): String = buildString(39) {
    append("GeneratedJsonAdapter(").append("StopParkingTicket").append(')')
  }

  override fun fromJson(reader: JsonReader): StopParkingTicket? {
    var _reader: JsonReader = reader
    var status: String? = null
    var code: String? = null
    var message: String? = null
    var results: ResultStopParkingTicket? = null
    _reader.beginObject()
    while (_reader.hasNext()) {
      var _selectedName: Int = _reader.selectName(options)
      // -1 marks a key not in options, which is skipped along with its value, and a repeated key
      // keeps its last value.
      when (_selectedName) {
        -1 -> {
          _reader.skipName()
          _reader.skipValue()
        }
        // An explicit null status throws at once.
        0 -> status = statusAdapter.fromJson(_reader) ?: throw Util.unexpectedNull("status",
            "status", _reader)
        1 -> code = codeAdapter.fromJson(_reader)
        // The message comes from the "msg" key but uses the String adapter named for code.
        2 -> message = codeAdapter.fromJson(_reader)
        3 -> results = resultsAdapter.fromJson(_reader)
      }
    }
    _reader.endObject()
    // A missing status throws here, after endObject has consumed the closing brace.
    return StopParkingTicket(
        status = status ?: throw Util.missingProperty("status", "status", _reader),
        code = code,
        message = message,
        results = results
    )
  }

  /**
   * The fields are written in the same order fromJson lists them, under the same keys, and a null
   * ticket throws first.
   */
  override fun toJson(writer: JsonWriter, ticket: StopParkingTicket?) {
    if (ticket == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    statusAdapter.toJson(writer, ticket.status)
    writer.name("code")
    codeAdapter.toJson(writer, ticket.code)
    writer.name("msg")
    codeAdapter.toJson(writer, ticket.message)
    writer.name("results")
    resultsAdapter.toJson(writer, ticket.results)
    writer.endObject()
  }
}
