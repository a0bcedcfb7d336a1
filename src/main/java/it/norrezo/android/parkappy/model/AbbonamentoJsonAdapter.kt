/*
 * Converts Abbonamento to and from a JSON object with the keys id, nome, tipologia, zona, alert,
 * opzioni and meta. fromJson matches each key to its index in the options table and reads the
 * value into a local with the adapter for its type. It skips unknown keys and builds the object
 * only after the closing brace, when required values can be checked. toJson writes the seven keys
 * in a fixed order. The nested list and meta adapters come from the Moshi instance passed in, so
 * their format depends on what that instance provides.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class AbbonamentoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Abbonamento>() {
  /**
   * The position of each name here is the index matched in fromJson's when. Reordering or
   * inserting a name shifts every branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id",
      "nome",
      "tipologia",
      "zona",
      "alert",
      "opzioni",
      "meta")

  /**
   * One non-null String adapter serves both id and nome, and nullableStringAdapter serves
   * tipologia, zona and alert.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "tipologia")

  private val nullableListOfOpzioneAbbonamentoAdapter:
      JsonAdapter<List<OpzioneAbbonamento>?> =
      moshi.adapter<List<OpzioneAbbonamento>?>(Types.newParameterizedType(List::class.java,
      OpzioneAbbonamento::class.java), emptySet(), "opzioni")

  private val nullableMetaAbbonamentoAdapter: JsonAdapter<MetaAbbonamento?> =
      moshi.adapter(MetaAbbonamento::class.java, emptySet(), "meta")

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("Abbonamento").append(')') }

  override fun fromJson(reader: JsonReader): Abbonamento {
    var id: String? = null
    var name: String? = null
    var type: String? = null
    var zone: String? = null
    var alert: String? = null
    var options: List<OpzioneAbbonamento>? = null
    var meta: MetaAbbonamento? = null
    reader.beginObject()
    // When a key appears twice, the later value overwrites the earlier one.
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> {
            // An explicit JSON null for id fails here with unexpectedNull, while an absent id
            // fails only after the object closes, through missingProperty.
            id = stringAdapter.fromJson(reader)
            if (id == null) {
                throw Util.unexpectedNull("id", "id", reader)
            }
        }
        1 -> {
            name = stringAdapter.fromJson(reader)
            if (name == null) {
                throw Util.unexpectedNull("nome", "nome", reader)
            }
        }
        // Both an explicit null and a missing key leave these optional locals null.
        2 -> type = nullableStringAdapter.fromJson(reader)
        3 -> zone = nullableStringAdapter.fromJson(reader)
        4 -> alert = nullableStringAdapter.fromJson(reader)
        5 -> options = nullableListOfOpzioneAbbonamentoAdapter.fromJson(reader)
        6 -> meta = nullableMetaAbbonamentoAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"nome":"A"} reaches this point with id still null and throws missingProperty
    // for id.
    return Abbonamento(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        nome = name ?: throw Util.missingProperty("nome", "nome", reader),
        tipologia = type,
        zona = zone,
        alert = alert,
        opzioni = options,
        meta = meta
    )
  }

  override fun toJson(writer: JsonWriter, value_: Abbonamento?) {
    // A null top-level value is rejected; callers that need to write null must wrap the adapter
    // with nullSafe.
    if (value_ == null) {
        throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in declaration order no matter what order they had in the input JSON.
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("nome")
    stringAdapter.toJson(writer, value_.nome)
    writer.name("tipologia")
    nullableStringAdapter.toJson(writer, value_.tipologia)
    writer.name("zona")
    nullableStringAdapter.toJson(writer, value_.zona)
    writer.name("alert")
    nullableStringAdapter.toJson(writer, value_.alert)
    writer.name("opzioni")
    nullableListOfOpzioneAbbonamentoAdapter.toJson(writer, value_.opzioni)
    writer.name("meta")
    nullableMetaAbbonamentoAdapter.toJson(writer, value_.meta)
    writer.endObject()
  }
}
