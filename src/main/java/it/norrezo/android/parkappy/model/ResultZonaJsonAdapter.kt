/*
 * Converts between a zone-lookup JSON object and ResultZona using Moshi's streaming reader and
 * writer. The field adapters are built once in the constructor and reused on every call. One
 * adapter serves all string fields, and the nested zone, neighbouring-zone and markerInfo values
 * go to adapters Moshi resolves for those types. Reading matches keys against a fixed option table
 * and fills local variables, then builds the object once at the end. Writing emits keys in that
 * same table order.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class ResultZonaJsonAdapter(moshi: Moshi) : JsonAdapter<ResultZona>() {
  /**
   * The index order here is the contract with the when branches in fromJson: "zona" is index 4, so
   * {"zona":{…},"extra":1} sets only zona and skips extra.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("server_timestamp", "server_date",
      "id_comune", "nome_comune", "zona", "zone_limitrofe", "markerInfo")

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "serverTimestamp")

  private val integerAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "idComune")

  private val zonaAdapter: JsonAdapter<Zona?> = moshi.adapter(Zona::class.java, emptySet(),
      "zona")

  /**
   * Decodes an array of objects, each mapping string keys to a Zona; for example, [{"a":{…}}]
   * gives a one-element list holding a one-entry map.
   */
  private val zoneLimitrofeAdapter: JsonAdapter<List<Map<String, Zona>>?> = moshi.adapter(Types.newParameterizedType(List::class.java, Types.newParameterizedType(Map::class.java, String::class.java, Zona::class.java)), emptySet(), "zoneLimitrofe")

  private val markerInfoAdapter: JsonAdapter<MarkerInfo?> = moshi.adapter(MarkerInfo::class.java,
      emptySet(), "markerInfo")

  /**
   * The capacity of 32 matches the text exactly: 21 characters of prefix, 10 of class name and 1
   * closing parenthesis.
   */
  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("ResultZona").append(')') }

  override fun fromJson(reader: JsonReader): ResultZona {
    reader.beginObject()
    var serverTimestamp: String? = null
    var serverDate: String? = null
    var idComune: Int? = null
    var nomeComune: String? = null
    var zona: Zona? = null
    var zoneLimitrofe: List<Map<String, Zona>>? = null
    var markerInfo: MarkerInfo? = null
    while (reader.hasNext()) {
      // Keys absent from the JSON leave their variable null, and a repeated key overwrites the
      // earlier value.
      when (reader.selectName(options)) {
        0 -> serverTimestamp = stringAdapter.fromJson(reader)
        1 -> serverDate = stringAdapter.fromJson(reader)
        2 -> idComune = integerAdapter.fromJson(reader)
        3 -> nomeComune = stringAdapter.fromJson(reader)
        4 -> zona = zonaAdapter.fromJson(reader)
        5 -> zoneLimitrofe = zoneLimitrofeAdapter.fromJson(reader)
        6 -> markerInfo = markerInfoAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ResultZona(
        serverTimestamp = serverTimestamp,
        serverDate = serverDate,
        idComune = idComune,
        nomeComune = nomeComune,
        zona = zona,
        zoneLimitrofe = zoneLimitrofe,
        markerInfo = markerInfo
    )
  }

  override fun toJson(writer: JsonWriter, value: ResultZona?) {
    if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    writer.beginObject()
    writer.name("server_timestamp")
    stringAdapter.toJson(writer, value.serverTimestamp)
    writer.name("server_date")
    stringAdapter.toJson(writer, value.serverDate)
    writer.name("id_comune")
    integerAdapter.toJson(writer, value.idComune)
    writer.name("nome_comune")
    stringAdapter.toJson(writer, value.nomeComune)
    writer.name("zona")
    zonaAdapter.toJson(writer, value.zona)
    writer.name("zone_limitrofe")
    zoneLimitrofeAdapter.toJson(writer, value.zoneLimitrofe)
    writer.name("markerInfo")
    markerInfoAdapter.toJson(writer, value.markerInfo)
    writer.endObject()
  }
}
