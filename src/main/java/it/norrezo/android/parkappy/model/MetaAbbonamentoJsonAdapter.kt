/*
 * Converts a MetaAbbonamento to and from a JSON object with the keys max_data, regole, tariffa and
 * descrizione_tariffa, using Moshi's streaming reader and writer. Two String adapters, fetched
 * from the Moshi instance once at construction, handle the values. The first serves the required
 * max_data and regole, and the second serves the nullable tariffa and descrizione_tariffa.
 * fromJson stores each key into a local in whatever order the keys arrive. It checks the required
 * ones only after the object is closed, and throws an error naming both the property and its JSON
 * key.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class MetaAbbonamentoJsonAdapter(moshi: Moshi) : JsonAdapter<MetaAbbonamento>() {
  /**
   * The index order here matches the when branches in fromJson: 0 is max_data, 1 is regole, 2 is
   * tariffa and 3 is descrizione_tariffa.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("max_data", "regole", "tariffa",
      "descrizione_tariffa")

  private val maxDataAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      	"maxData")

  private val tariffaAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      	"tariffa")

  /**
   * The capacity 37 is the exact length of the result: 21 for the prefix, 15 for the class name
   * and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(37) {
      	append("GeneratedJsonAdapter(").append("MetaAbbonamento").append(')')
      }

  override fun fromJson(reader: JsonReader): MetaAbbonamento {
    var maxData: String? = null
    var regole: String? = null
    var tariffa: String? = null
    var descrizioneTariffa: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> maxData = maxDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull(	"maxData", "max_data",
            	reader)
        1 -> regole = maxDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("regole", "regole", reader)
        2 -> tariffa = tariffaAdapter.fromJson(reader)
        3 -> descrizioneTariffa = tariffaAdapter.fromJson(reader)
        -1 -> {
          // An unknown key, such as "extra": 1, is dropped together with its value, so fields this
          // class lacks do not fail the parse.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return MetaAbbonamento(
        maxData = maxData ?: throw Util.missingProperty("maxData", "max_data", reader),
        regole = regole ?: throw Util.missingProperty("regole", "regole", reader),
        tariffa = tariffa,
        descrizioneTariffa = descrizioneTariffa
    )
  }

  override fun toJson(writer: JsonWriter, value_: MetaAbbonamento?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("max_data")
    maxDataAdapter.toJson(writer, value_.maxData)
    writer.name("regole")
    maxDataAdapter.toJson(writer, value_.regole)
    writer.name("tariffa")
    tariffaAdapter.toJson(writer, value_.tariffa)
    writer.name("descrizione_tariffa")
    tariffaAdapter.toJson(writer, value_.descrizioneTariffa)
    writer.endObject()
  }
}
