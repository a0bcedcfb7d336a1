/*
 * Converts PaymentMethod to and from a JSON object. fromJson reads keys in any order into locals
 * through the options table and builds the object after endObject. toJson writes the seven keys
 * back in table order. Only id_sistema_pagamento is required; every other key may be null or
 * absent.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PaymentMethodJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PaymentMethod>() {
  /**
   * Positions here drive the when in fromJson: "zorder" is 3 and fills order, while "default" is 4
   * and fills defaultValue, which becomes the default property.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id_sistema_pagamento",
      "id_comune", "descrizione", "zorder", "default", "type", "pin_request")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "idSistemaPagamento")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "idComune")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "order")

  override fun toString(): String = "GeneratedJsonAdapter(PaymentMethod)"

  override fun fromJson(reader: JsonReader): PaymentMethod {
    reader.beginObject()
    var idSistemaPagamento: Int? = null
    var idComune: String? = null
    var descrizione: String? = null
    var order: Int? = null
    var defaultValue: Int? = null
    var type: String? = null
    var pinRequest: Int? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for this key throws unexpectedNull at once. A missing key throws
        // missingProperty only after the whole object has been read.
        0 -> idSistemaPagamento = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("idSistemaPagamento", "id_sistema_pagamento", reader)
        1 -> idComune = nullableStringAdapter.fromJson(reader)
        2 -> descrizione = nullableStringAdapter.fromJson(reader)
        3 -> order = nullableIntAdapter.fromJson(reader)
        4 -> defaultValue = nullableIntAdapter.fromJson(reader)
        5 -> type = nullableStringAdapter.fromJson(reader)
        6 -> pinRequest = nullableIntAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Here id_sistema_pagamento is decoded as an Int, while the ParkingTicket adapter reads the
    // same key as a nullable String.
    return PaymentMethod(
        idSistemaPagamento = idSistemaPagamento ?: throw
            Util.missingProperty("idSistemaPagamento", "id_sistema_pagamento", reader),
        idComune = idComune,
        descrizione = descrizione,
        order = order,
        default = defaultValue,
        type = type,
        pinRequest = pinRequest
    )
  }

  override fun toJson(writer: JsonWriter, method: PaymentMethod?) {
    if (method == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id_sistema_pagamento")
    // intAdapter writes the non-null id. The six nullable properties may hand the writer a null.
    intAdapter.toJson(writer, method.idSistemaPagamento)
    writer.name("id_comune")
    nullableStringAdapter.toJson(writer, method.idComune)
    writer.name("descrizione")
    nullableStringAdapter.toJson(writer, method.descrizione)
    writer.name("zorder")
    nullableIntAdapter.toJson(writer, method.order)
    writer.name("default")
    nullableIntAdapter.toJson(writer, method.default)
    writer.name("type")
    nullableStringAdapter.toJson(writer, method.type)
    writer.name("pin_request")
    nullableIntAdapter.toJson(writer, method.pinRequest)
    writer.endObject()
  }
}
