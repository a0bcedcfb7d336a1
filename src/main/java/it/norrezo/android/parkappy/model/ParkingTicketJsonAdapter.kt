/*
 * Converts ParkingTicket to and from a JSON object whose keys are snake_case names such as
 * id_sosta and data_inizio_sosta. fromJson walks the object once. It matches each key against the
 * options table by index and stores each value in a local, and it builds the ticket only after
 * endObject, so required keys may appear anywhere and in any order. toJson writes all twenty keys
 * back in the fixed table order. Five adapters taken from the Moshi instance at construction serve
 * both directions, one per value type.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ParkingTicketJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ParkingTicket>() {
  /**
   * selectName returns a key's position in this list, so the order here must match the when
   * branches in fromJson: "id_sosta" is 0 and "fee" is 10, landing in the id and fee locals.
   * Reordering entries without the branches would put values into the wrong properties.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id_sosta",
      "data_inizio_sosta", "data_fine_sosta", "fatturabile", "fatturato",
      "id_fattura", "status_fattura", "url_fattura", "error_fattura", "costo", "fee",
      "in_corso", "targa", "zona", "descrizione", "comune", "auth_code",
      "id_sistema_pagamento", "id_tariffa", "identificativo_sosta")

  /**
   * One adapter per value type serves every property of that type. The name passed in only labels
   * the lookup for the first property that uses it, here id.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "dataFineSosta")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "fatturabile")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "fatturato")

  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "costo")

  override fun toString(): String = "GeneratedJsonAdapter(ParkingTicket)"

  override fun fromJson(reader: JsonReader): ParkingTicket {
    reader.beginObject()
    // Every local starts null, so after the loop a null means the key never appeared. The required
    // ones are checked only when the ticket is constructed.
    var id: String? = null
    var dataInizioSosta: String? = null
    var dataFineSosta: String? = null
    var fatturabile: Boolean? = null
    var fatturato: Boolean? = null
    var idFattura: String? = null
    var statusFattura: String? = null
    var urlFattura: String? = null
    var errorFattura: String? = null
    var costo: Double? = null
    var fee: Double? = null
    var inCorso: Boolean? = null
    var targa: String? = null
    var zona: String? = null
    var descrizione: String? = null
    var comune: String? = null
    var authCode: String? = null
    var idSistemaPagamento: String? = null
    var idTariffa: String? = null
    var identificativoSosta: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // For a required key, an explicit JSON null is rejected here by unexpectedNull, which
        // names both the Kotlin property and the JSON key. An absent key is caught later by
        // missingProperty. A repeated key overwrites the earlier value, so the last one wins.
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id_sosta",
            reader)
        1 -> dataInizioSosta = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("dataInizioSosta", "data_inizio_sosta", reader)
        // Optional keys accept JSON null and leave the property null; the branches for positions
        // 2, 4 to 11 and 17 follow this rule.
        2 -> dataFineSosta = nullableStringAdapter.fromJson(reader)
        3 -> fatturabile = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("fatturabile", "fatturabile", reader)
        4 -> fatturato = nullableBooleanAdapter.fromJson(reader)
        5 -> idFattura = nullableStringAdapter.fromJson(reader)
        6 -> statusFattura = nullableStringAdapter.fromJson(reader)
        7 -> urlFattura = nullableStringAdapter.fromJson(reader)
        8 -> errorFattura = nullableStringAdapter.fromJson(reader)
        9 -> costo = nullableDoubleAdapter.fromJson(reader)
        10 -> fee = nullableDoubleAdapter.fromJson(reader)
        11 -> inCorso = nullableBooleanAdapter.fromJson(reader)
        12 -> targa = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("targa", "targa",
            reader)
        13 -> zona = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("zona", "zona",
            reader)
        14 -> descrizione = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("descrizione", "descrizione", reader)
        15 -> comune = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("comune",
            "comune", reader)
        16 -> authCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("authCode",
            "auth_code", reader)
        17 -> idSistemaPagamento = nullableStringAdapter.fromJson(reader)
        18 -> idTariffa = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("idTariffa",
            "id_tariffa", reader)
        19 -> identificativoSosta = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("identificativoSosta", "identificativo_sosta", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value, nested objects and arrays included, so the loop
          // resumes at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Construction waits until the whole object is read because keys may arrive in any order. Ten
    // of the twenty properties are required and throw missingProperty when absent; the other ten
    // default to null.
    return ParkingTicket(
        id = id ?: throw Util.missingProperty("id", "id_sosta", reader),
        dataInizioSosta = dataInizioSosta ?: throw Util.missingProperty("dataInizioSosta",
            "data_inizio_sosta", reader),
        dataFineSosta = dataFineSosta,
        fatturabile = fatturabile ?: throw Util.missingProperty("fatturabile", "fatturabile",
            reader),
        fatturato = fatturato,
        idFattura = idFattura,
        statusFattura = statusFattura,
        urlFattura = urlFattura,
        errorFattura = errorFattura,
        costo = costo,
        fee = fee,
        inCorso = inCorso,
        targa = targa ?: throw Util.missingProperty("targa", "targa", reader),
        zona = zona ?: throw Util.missingProperty("zona", "zona", reader),
        descrizione = descrizione ?: throw Util.missingProperty("descrizione", "descrizione",
            reader),
        comune = comune ?: throw Util.missingProperty("comune", "comune", reader),
        authCode = authCode ?: throw Util.missingProperty("authCode", "auth_code", reader),
        idSistemaPagamento = idSistemaPagamento,
        idTariffa = idTariffa ?: throw Util.missingProperty("idTariffa", "id_tariffa", reader),
        identificativoSosta = identificativoSosta ?: throw Util.missingProperty("identificativoSosta",
            "identificativo_sosta", reader)
    )
  }

  override fun toJson(writer: JsonWriter, ticket: ParkingTicket?) {
    // A null ticket is refused rather than written as a JSON null.
    if (ticket == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Each property is handed to the writer under the same key fromJson reads, in table order, so
    // the output decodes back through this adapter.
    writer.name("id_sosta")
    stringAdapter.toJson(writer, ticket.id)
    writer.name("data_inizio_sosta")
    stringAdapter.toJson(writer, ticket.dataInizioSosta)
    writer.name("data_fine_sosta")
    nullableStringAdapter.toJson(writer, ticket.dataFineSosta)
    writer.name("fatturabile")
    booleanAdapter.toJson(writer, ticket.fatturabile)
    writer.name("fatturato")
    nullableBooleanAdapter.toJson(writer, ticket.fatturato)
    writer.name("id_fattura")
    nullableStringAdapter.toJson(writer, ticket.idFattura)
    writer.name("status_fattura")
    nullableStringAdapter.toJson(writer, ticket.statusFattura)
    writer.name("url_fattura")
    nullableStringAdapter.toJson(writer, ticket.urlFattura)
    writer.name("error_fattura")
    nullableStringAdapter.toJson(writer, ticket.errorFattura)
    writer.name("costo")
    nullableDoubleAdapter.toJson(writer, ticket.costo)
    writer.name("fee")
    nullableDoubleAdapter.toJson(writer, ticket.fee)
    writer.name("in_corso")
    nullableBooleanAdapter.toJson(writer, ticket.inCorso)
    writer.name("targa")
    stringAdapter.toJson(writer, ticket.targa)
    writer.name("zona")
    stringAdapter.toJson(writer, ticket.zona)
    writer.name("descrizione")
    stringAdapter.toJson(writer, ticket.descrizione)
    writer.name("comune")
    stringAdapter.toJson(writer, ticket.comune)
    writer.name("auth_code")
    stringAdapter.toJson(writer, ticket.authCode)
    writer.name("id_sistema_pagamento")
    nullableStringAdapter.toJson(writer, ticket.idSistemaPagamento)
    writer.name("id_tariffa")
    stringAdapter.toJson(writer, ticket.idTariffa)
    writer.name("identificativo_sosta")
    stringAdapter.toJson(writer, ticket.identificativoSosta)
    writer.endObject()
  }
}
