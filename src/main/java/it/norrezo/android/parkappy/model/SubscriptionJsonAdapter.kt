/*
 * Maps the ten-field subscription JSON object to Subscription and back through Moshi. One string
 * adapter serves the nine text fields and a boxed Double adapter serves costo; both are obtained
 * once in the constructor. fromJson walks the object's keys and dispatches on their position in
 * the options table. It creates the Subscription only after endObject, so the reader is left just
 * past the object.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SubscriptionJsonAdapter(moshi: Moshi) : JsonAdapter<Subscription>() {
  /**
   * Positions 0–9 must stay in step with the when branches in fromJson; for example, "costo" is
   * index 7 and is the only key routed to doubleAdapter.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id_abbonamento",
      "id_sottoscrizione_abbonamento", "data_emissione", "data_inizio", "data_fine", "targa",
      "comune", "costo", "tipologia", "descrizione")

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "idAbbonamento")

  private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "costo")

  /**
   * The capacity of 34 is the exact length: 21 for the prefix, 12 for "Subscription" and 1 for the
   * parenthesis.
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("Subscription").append(')') }

  override fun fromJson(reader: JsonReader): Subscription {
    reader.beginObject()
    var idAbbonamento: String? = null
    var idSottoscrizioneAbbonamento: String? = null
    var dataEmissione: String? = null
    var dataInizio: String? = null
    var dataFine: String? = null
    var targa: String? = null
    var comune: String? = null
    var costo: Double? = null
    var tipologia: String? = null
    var descrizione: String? = null
    // Keys may arrive in any order and missing ones stay null, so {"targa":"X"} yields a
    // Subscription with only targa set.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> idAbbonamento = stringAdapter.fromJson(reader)
        1 -> idSottoscrizioneAbbonamento = stringAdapter.fromJson(reader)
        2 -> dataEmissione = stringAdapter.fromJson(reader)
        3 -> dataInizio = stringAdapter.fromJson(reader)
        4 -> dataFine = stringAdapter.fromJson(reader)
        5 -> targa = stringAdapter.fromJson(reader)
        6 -> comune = stringAdapter.fromJson(reader)
        7 -> costo = doubleAdapter.fromJson(reader)
        8 -> tipologia = stringAdapter.fromJson(reader)
        9 -> descrizione = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Subscription(
        idAbbonamento = idAbbonamento,
        idSottoscrizioneAbbonamento = idSottoscrizioneAbbonamento,
        dataEmissione = dataEmissione,
        dataInizio = dataInizio,
        dataFine = dataFine,
        targa = targa,
        comune = comune,
        costo = costo,
        tipologia = tipologia,
        descrizione = descrizione
    )
  }

  /**
   * Keys are written in the same order as the options table; whether null fields appear in the
   * output depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value: Subscription?) {
    if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    writer.beginObject()
    writer.name("id_abbonamento")
    stringAdapter.toJson(writer, value.idAbbonamento)
    writer.name("id_sottoscrizione_abbonamento")
    stringAdapter.toJson(writer, value.idSottoscrizioneAbbonamento)
    writer.name("data_emissione")
    stringAdapter.toJson(writer, value.dataEmissione)
    writer.name("data_inizio")
    stringAdapter.toJson(writer, value.dataInizio)
    writer.name("data_fine")
    stringAdapter.toJson(writer, value.dataFine)
    writer.name("targa")
    stringAdapter.toJson(writer, value.targa)
    writer.name("comune")
    stringAdapter.toJson(writer, value.comune)
    writer.name("costo")
    doubleAdapter.toJson(writer, value.costo)
    writer.name("tipologia")
    stringAdapter.toJson(writer, value.tipologia)
    writer.name("descrizione")
    stringAdapter.toJson(writer, value.descrizione)
    writer.endObject()
  }
}
