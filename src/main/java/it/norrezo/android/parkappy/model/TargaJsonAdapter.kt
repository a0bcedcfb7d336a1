/*
 * Converts Targa objects to and from JSON objects whose snake_case keys map onto its Kotlin
 * properties, for use with Moshi. fromJson reads keys in any order into local nullable holders. It
 * rejects an explicit null for a required field as soon as it is read, and a missing required
 * field once the object has closed. toJson writes all six keys in a fixed order. The three nested
 * adapters are obtained once from the supplied Moshi instance and shared by both directions.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TargaJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Targa>() {
  /**
   * The index of each name here is the branch number that selectName returns in fromJson, so
   * reordering this list means renumbering the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id_targa", "id_utente", "appy_id",
      "numero_targa", "descrizione", "colore")

  /**
   * One Int adapter serves id, idUtente and appyId; the last argument is only a field label that
   * Moshi uses when reporting errors.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "numeroTarga")

  /**
   * Used for descrizione and colore, which may be null or absent; either way the property ends up
   * null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "descrizione")

  override fun fromJson(reader: JsonReader): Targa {
    reader.beginObject()
    var id: Int? = null
    var idUtente: Int? = null
    var appyId: Int? = null
    var numeroTarga: String? = null
    var descrizione: String? = null
    var colore: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = intAdapter.fromJson(reader)
          // A key that is present but holds null fails here, which is separate from the
          // missing-key checks after the loop.
          if (id == null) {
            throw Util.unexpectedNull("id", "id_targa", reader)
          }
        }
        1 -> {
          idUtente = intAdapter.fromJson(reader)
          if (idUtente == null) {
            throw Util.unexpectedNull("idUtente", "id_utente", reader)
          }
        }
        2 -> {
          appyId = intAdapter.fromJson(reader)
          if (appyId == null) {
            throw Util.unexpectedNull("appyId", "appy_id", reader)
          }
        }
        3 -> {
          numeroTarga = stringAdapter.fromJson(reader)
          if (numeroTarga == null) {
            throw Util.unexpectedNull("numeroTarga", "numero_targa", reader)
          }
        }
        4 -> descrizione = nullableStringAdapter.fromJson(reader)
        5 -> colore = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Required keys absent from the JSON are reported in this order, so {"id_targa":1} fails on
    // id_utente first.
    if (id == null) {
      throw Util.missingProperty("id", "id_targa", reader)
    }
    if (idUtente == null) {
      throw Util.missingProperty("idUtente", "id_utente", reader)
    }
    if (appyId == null) {
      throw Util.missingProperty("appyId", "appy_id", reader)
    }
    if (numeroTarga == null) {
      throw Util.missingProperty("numeroTarga", "numero_targa", reader)
    }
    return Targa(
        id = id,
        idUtente = idUtente,
        appyId = appyId,
        numeroTarga = numeroTarga,
        descrizione = descrizione,
        colore = colore
    )
  }

  override fun toJson(writer: JsonWriter, value_: Targa?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id_targa")
    intAdapter.toJson(writer, value_.id)
    writer.name("id_utente")
    intAdapter.toJson(writer, value_.idUtente)
    writer.name("appy_id")
    intAdapter.toJson(writer, value_.appyId)
    writer.name("numero_targa")
    stringAdapter.toJson(writer, value_.numeroTarga)
    writer.name("descrizione")
    // A null descrizione or colore still has its name written first, so whether a null value
    // appears in the output depends on the writer's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value_.descrizione)
    writer.name("colore")
    nullableStringAdapter.toJson(writer, value_.colore)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(Targa)"
}
