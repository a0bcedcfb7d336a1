/*
 * Reads and writes ResultStopParkingTicket with Moshi's streaming API. fromJson matches each key
 * against the options table and routes its value to the adapter for its type. It collects the
 * values into locals that start as null, then builds the data class. toJson writes all five keys
 * in that same order.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ResultStopParkingTicketJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ResultStopParkingTicket>() {
  /**
   * Index order here fixes the when branches in fromJson, from 0 for id_sosta through 4 for fee.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id_sosta", "residuo",
      "data_fine_sosta_effettiva", "costo", "fee")

  private val integerAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
      emptySet(), "idSosta")

  private val booleanAdapter: JsonAdapter<Boolean?> = moshi.adapter<Boolean?>(Boolean::class.javaObjectType,
      emptySet(), "residuo")

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "dataFineSostaEffettiva")

  /**
   * costo and fee share this one Float adapter; javaObjectType gives the boxed Float, so null is
   * allowed.
   */
  private val floatAdapter: JsonAdapter<Float?> = moshi.adapter<Float?>(Float::class.javaObjectType,
      emptySet(), "costo")

  override fun fromJson(reader: JsonReader): ResultStopParkingTicket {
    reader.beginObject()
    var idSosta: Int? = null
    var residuo: Boolean? = null
    var dataFineSostaEffettiva: String? = null
    var costo: Float? = null
    var fee: Float? = null
    while (reader.hasNext()) {
      // Unknown keys come back as -1 and are skipped. A missing key leaves its local null, and a
      // repeated key keeps the last value.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> idSosta = integerAdapter.fromJson(reader)
        1 -> residuo = booleanAdapter.fromJson(reader)
        2 -> dataFineSostaEffettiva = stringAdapter.fromJson(reader)
        3 -> costo = floatAdapter.fromJson(reader)
        4 -> fee = floatAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    return ResultStopParkingTicket(
        idSosta = idSosta,
        residuo = residuo,
        dataFineSostaEffettiva = dataFineSostaEffettiva,
        costo = costo,
        fee = fee
    )
  }

  override fun toJson(writer: JsonWriter, value: ResultStopParkingTicket?) {
    // A null top-level value throws here instead of being written as JSON null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id_sosta")
    integerAdapter.toJson(writer, value.idSosta)
    writer.name("residuo")
    booleanAdapter.toJson(writer, value.residuo)
    writer.name("data_fine_sosta_effettiva")
    stringAdapter.toJson(writer, value.dataFineSostaEffettiva)
    writer.name("costo")
    floatAdapter.toJson(writer, value.costo)
    writer.name("fee")
    floatAdapter.toJson(writer, value.fee)
    writer.endObject()
  }

  /**
   * 45 is the exact length of the result: 21 for the prefix, 23 for the class name and 1 for the
   * parenthesis.
   */
  override fun toString(): String = buildString(45) { append("GeneratedJsonAdapter(").append("ResultStopParkingTicket").append(')') }
}
