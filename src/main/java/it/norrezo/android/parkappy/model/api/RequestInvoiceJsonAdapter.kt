/*
 * Converts between JSON objects and RequestInvoice values for Moshi, using the keys status, code,
 * msg and results. The constructor asks the given Moshi instance for one adapter per value type.
 * Both fromJson and toJson send each field through those adapters. The options list fixes the key
 * order that fromJson matches against.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter for [RequestInvoice].
 */
class RequestInvoiceJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RequestInvoice>() {
  /**
   * selectName returns a key's position in this list, so "msg" yields 2 and takes the message
   * branch, and any key not listed yields -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "code",
      "msg", "results")

  private val statusAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "status")

  private val codeAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "code")

  /**
   * The map is declared with String keys and Any values, so nested JSON comes back as Moshi's
   * generic maps, lists, strings, numbers and booleans.
   */
  private val resultsAdapter: JsonAdapter<Map<String, Any>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(),
          "results")

  /**
   * A capacity of 36 is the exact length: 21 characters of prefix, 14 for the class name and the
   * closing parenthesis.
   */
  override fun toString(): String = buildString(36) {
    append("GeneratedJsonAdapter(").append("RequestInvoice").append(')')
  }

  override fun fromJson(reader: JsonReader): RequestInvoice? {
    var _reader: JsonReader = reader
    var status: String? = null
    var code: String? = null
    var message: String? = null
    var results: Map<String, Any>? = null
    _reader.beginObject()
    while (_reader.hasNext()) {
      var _selectedName: Int = _reader.selectName(options)
      // Unknown keys are skipped together with their values, and a repeated key overwrites the
      // earlier value, so the last one wins.
      when (_selectedName) {
        -1 -> {
          _reader.skipName()
          _reader.skipValue()
        }
        // A status that is present but null fails here, while a status that never appears fails
        // only after the object is closed.
        0 -> status = statusAdapter.fromJson(_reader) ?: throw Util.unexpectedNull("status", "status",
            _reader)
        1 -> code = codeAdapter.fromJson(_reader)
        // The message is read through the same String adapter used for code.
        2 -> message = codeAdapter.fromJson(_reader)
        3 -> results = resultsAdapter.fromJson(_reader)
      }
    }
    _reader.endObject()
    // code, message and results stay null when they are absent or null in the JSON.
    return RequestInvoice(
        status = status ?: throw Util.missingProperty("status", "status", _reader),
        code = code,
        message = message,
        results = results
    )
  }

  /**
   * All four keys are written in a fixed order, even when a value is null, and a null invoice
   * throws before anything is written.
   */
  override fun toJson(writer: JsonWriter, invoice: RequestInvoice?) {
    if (invoice == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    statusAdapter.toJson(writer, invoice.status)
    writer.name("code")
    codeAdapter.toJson(writer, invoice.code)
    writer.name("msg")
    codeAdapter.toJson(writer, invoice.message)
    writer.name("results")
    resultsAdapter.toJson(writer, invoice.results)
    writer.endObject()
  }
}
