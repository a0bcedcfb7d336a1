/*
 * Reads and writes OpzioneAbbonamento as a JSON object with the keys id, descrizione, tariffa and
 * descrizione_tariffa. fromJson keeps each key in a local as it arrives. Only after endObject does
 * it check that id and descrizione were present, and it throws an error naming the property and
 * key if either is missing or null. toJson emits the four keys in that fixed order, using
 * idAdapter for both required strings.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class OpzioneAbbonamentoJsonAdapter(moshi: Moshi) : JsonAdapter<OpzioneAbbonamento>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "descrizione", "tariffa",
      "descrizione_tariffa")

  private val idAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      	"id")

  private val tariffaAdapter: JsonAdapter<String?> =
      	moshi.adapter(String::class.java, emptySet(), "tariffa")

  /**
   * The capacity 40 is the exact length: 21 for the prefix, 18 for the class name and 1 for the
   * closing parenthesis.
   */
  override fun toString(): String = buildString(40) {
      	append("GeneratedJsonAdapter(").append("OpzioneAbbonamento").append(')')
      }

  override fun fromJson(reader: JsonReader): OpzioneAbbonamento {
    var id: String? = null
    var descrizione: String? = null
    var tariffa: String? = null
    var descrizioneTariffa: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> descrizione = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("descrizione", "descrizione", reader)
        // Null and absent are treated alike: {"tariffa": null} leaves tariffa null, just as a
        // missing tariffa key does.
        2 -> tariffa = tariffaAdapter.fromJson(reader)
        3 -> descrizioneTariffa = tariffaAdapter.fromJson(reader)
        -1 -> {
          // A key not in options, for example "extra": 1, is skipped together with its value, so
          // unexpected server fields do not fail the parse.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return OpzioneAbbonamento(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        descrizione = descrizione ?: throw Util.missingProperty("descrizione", "descrizione", reader),
        tariffa = tariffa,
        descrizioneTariffa = descrizioneTariffa
    )
  }

  override fun toJson(writer: JsonWriter, value_: OpzioneAbbonamento?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    idAdapter.toJson(writer, value_.id)
    writer.name("descrizione")
    idAdapter.toJson(writer, value_.descrizione)
    writer.name("tariffa")
    tariffaAdapter.toJson(writer, value_.tariffa)
    writer.name("descrizione_tariffa")
    tariffaAdapter.toJson(writer, value_.descrizioneTariffa)
    writer.endObject()
  }
}
