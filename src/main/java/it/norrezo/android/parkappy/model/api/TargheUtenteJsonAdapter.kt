/*
 * Converts between JSON objects and TargheUtente values for Moshi, using the keys status, code,
 * msg, executionTime and results. Each key goes through its own adapter from Moshi, except msg,
 * which shares the code String adapter. fromJson fills local variables in whatever order the keys
 * arrive and checks the required status only at the end. toJson writes the five keys back in a
 * fixed order.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import it.norrezo.android.parkappy.model.Targa

/**
 * Moshi adapter for [TargheUtente].
 */
class TargheUtenteJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TargheUtente>() {
  /**
   * selectName returns the position here, so "executionTime" gives 3 and "results" gives 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "code",
      "msg", "executionTime", "results")

  private val statusAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "status")

  private val codeAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "code")

  /**
   * javaObjectType asks for the boxed Float, so an absent or null executionTime can be held as
   * null rather than as a primitive.
   */
  private val executionTimeAdapter: JsonAdapter<Float> =
      moshi.adapter(Float::class.javaObjectType, emptySet(), "executionTime")

  /**
   * The element type Targa is resolved through Moshi, so each array element passes through the
   * adapter for Targa.
   */
  private val resultsAdapter: JsonAdapter<List<Targa>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Targa::class.java), emptySet(),
          "results")

  /**
   * 34 is the 21-character prefix plus 12 for "TargheUtente" plus the closing parenthesis.
   */
  override fun toString(): String = buildString(34) {
    append("GeneratedJsonAdapter(").append("TargheUtente").append(')')
  }

  override fun fromJson(reader: JsonReader): TargheUtente? {
    var _reader: JsonReader = reader
    var status: String? = null
    var code: String? = null
    var message: String? = null
    var executionTime: Float? = null
    var results: List<Targa>? = null
    _reader.beginObject()
    while (_reader.hasNext()) {
      var _selectedName: Int = _reader.selectName(options)
      // Unknown keys give -1 and are skipped, and a repeated key overwrites the earlier value, so
      // the last one wins.
      when (_selectedName) {
        -1 -> {
          _reader.skipName()
          _reader.skipValue()
        }
        // A status present as JSON null throws here, before later keys are read.
        0 -> status = statusAdapter.fromJson(_reader) ?: throw Util.unexpectedNull("status",
            "status", _reader)
        1 -> code = codeAdapter.fromJson(_reader)
        // The message is read with the same String adapter as code.
        2 -> message = codeAdapter.fromJson(_reader)
        3 -> executionTime = executionTimeAdapter.fromJson(_reader)
        4 -> results = resultsAdapter.fromJson(_reader)
      }
    }
    _reader.endObject()
    // Only status is checked, and executionTime, results, code and message become null when
    // absent.
    return TargheUtente(
        status = status ?: throw Util.missingProperty("status", "status", _reader),
        code = code,
        message = message,
        executionTime = executionTime,
        results = results
    )
  }

  /**
   * A null utente throws, and otherwise every key is written even when its value is null.
   */
  override fun toJson(writer: JsonWriter, utente: TargheUtente?) {
    if (utente == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    statusAdapter.toJson(writer, utente.status)
    writer.name("code")
    codeAdapter.toJson(writer, utente.code)
    writer.name("msg")
    codeAdapter.toJson(writer, utente.message)
    writer.name("executionTime")
    executionTimeAdapter.toJson(writer, utente.executionTime)
    writer.name("results")
    resultsAdapter.toJson(writer, utente.results)
    writer.endObject()
  }
}
