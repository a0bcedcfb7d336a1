/*
 * Converts ResultPurchaseSubscription to and from a JSON object by hand, using Moshi's streaming
 * reader and writer. fromJson walks the object's keys and matches each one against the options
 * table. It sends each value to the adapter for that field's type and collects the results in
 * locals that start as null, then builds the data class once the object closes. toJson writes all
 * fifteen keys in one fixed order through the same adapters. The per-type adapters are fetched
 * once from the Moshi instance at construction and shared by every field of that type.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ResultPurchaseSubscriptionJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ResultPurchaseSubscription>() {
  /**
   * The position of each name is the index that selectName returns, so the when branches in
   * fromJson depend on this order; for example, index 3 is check_payment_pin. Inserting a key in
   * the middle without renumbering those branches would store values in the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id_pagamento",
      "id_sottoscrizione_abbonamento", "smart_checkout_url", "check_payment_pin",
      "check_license_plate", "terms_and_conditions", "id_abbonamento", "data_inizio", "data_fine",
      "data_emissione", "targa", "costo", "comune", "tipologia", "subscription")

  /**
   * This one nullable String adapter serves all ten string fields, not only paymentId.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "paymentId")

  /**
   * javaObjectType asks for java.lang.Boolean rather than the primitive, matching the nullable
   * Boolean? type; checkPaymentPin and checkLicensePlate both use this adapter.
   */
  private val booleanAdapter: JsonAdapter<Boolean?> = moshi.adapter<Boolean?>(Boolean::class.javaObjectType,
      emptySet(), "checkPaymentPin")

  private val integerAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
      emptySet(), "idAbbonamento")

  private val floatAdapter: JsonAdapter<Float?> = moshi.adapter<Float?>(Float::class.javaObjectType,
      emptySet(), "costo")

  private val subscriptionAdapter: JsonAdapter<Subscription?> =
      moshi.adapter<Subscription?>(Subscription::class.java, emptySet(), "subscription")

  override fun fromJson(reader: JsonReader): ResultPurchaseSubscription {
    reader.beginObject()
    var paymentId: String? = null
    var idSottoscrizioneAbbonamento: String? = null
    var smartCheckoutURL: String? = null
    var checkPaymentPin: Boolean? = null
    var checkLicensePlate: Boolean? = null
    var termsAndConditions: String? = null
    var idAbbonamento: Int? = null
    var dataInizio: String? = null
    var dataFine: String? = null
    var dataEmissione: String? = null
    var targa: String? = null
    var costo: Float? = null
    var comune: String? = null
    var tipologia: String? = null
    var subscription: Subscription? = null
    // Keys may come in any order. A key that appears twice leaves the later value in its local,
    // and a key never seen leaves its local null.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Consuming both the name and its value leaves the reader on the next key, so the loop
          // can go on.
          reader.skipValue()
        }
        0 -> paymentId = stringAdapter.fromJson(reader)
        1 -> idSottoscrizioneAbbonamento = stringAdapter.fromJson(reader)
        2 -> smartCheckoutURL = stringAdapter.fromJson(reader)
        3 -> checkPaymentPin = booleanAdapter.fromJson(reader)
        4 -> checkLicensePlate = booleanAdapter.fromJson(reader)
        5 -> termsAndConditions = stringAdapter.fromJson(reader)
        6 -> idAbbonamento = integerAdapter.fromJson(reader)
        7 -> dataInizio = stringAdapter.fromJson(reader)
        8 -> dataFine = stringAdapter.fromJson(reader)
        9 -> dataEmissione = stringAdapter.fromJson(reader)
        10 -> targa = stringAdapter.fromJson(reader)
        11 -> costo = floatAdapter.fromJson(reader)
        12 -> comune = stringAdapter.fromJson(reader)
        13 -> tipologia = stringAdapter.fromJson(reader)
        14 -> subscription = subscriptionAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    // No field is required, so an empty object {} yields an instance with every property null.
    return ResultPurchaseSubscription(
        paymentId = paymentId,
        idSottoscrizioneAbbonamento = idSottoscrizioneAbbonamento,
        smartCheckoutURL = smartCheckoutURL,
        checkPaymentPin = checkPaymentPin,
        checkLicensePlate = checkLicensePlate,
        termsAndConditions = termsAndConditions,
        idAbbonamento = idAbbonamento,
        dataInizio = dataInizio,
        dataFine = dataFine,
        dataEmissione = dataEmissione,
        targa = targa,
        costo = costo,
        comune = comune,
        tipologia = tipologia,
        subscription = subscription
    )
  }

  override fun toJson(writer: JsonWriter, value: ResultPurchaseSubscription?) {
    // toJson only handles a non-null top-level value; nullable properties inside it are still
    // passed to their adapters as they are.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Properties are written in the same order as the options table, and each null property still
    // has its name written before the adapter is given the null.
    writer.beginObject()
    writer.name("id_pagamento")
    stringAdapter.toJson(writer, value.paymentId)
    writer.name("id_sottoscrizione_abbonamento")
    stringAdapter.toJson(writer, value.idSottoscrizioneAbbonamento)
    writer.name("smart_checkout_url")
    stringAdapter.toJson(writer, value.smartCheckoutURL)
    writer.name("check_payment_pin")
    booleanAdapter.toJson(writer, value.checkPaymentPin)
    writer.name("check_license_plate")
    booleanAdapter.toJson(writer, value.checkLicensePlate)
    writer.name("terms_and_conditions")
    stringAdapter.toJson(writer, value.termsAndConditions)
    writer.name("id_abbonamento")
    integerAdapter.toJson(writer, value.idAbbonamento)
    writer.name("data_inizio")
    stringAdapter.toJson(writer, value.dataInizio)
    writer.name("data_fine")
    stringAdapter.toJson(writer, value.dataFine)
    writer.name("data_emissione")
    stringAdapter.toJson(writer, value.dataEmissione)
    writer.name("targa")
    stringAdapter.toJson(writer, value.targa)
    writer.name("costo")
    floatAdapter.toJson(writer, value.costo)
    writer.name("comune")
    stringAdapter.toJson(writer, value.comune)
    writer.name("tipologia")
    stringAdapter.toJson(writer, value.tipologia)
    writer.name("subscription")
    subscriptionAdapter.toJson(writer, value.subscription)
    writer.endObject()
  }

  /**
   * The capacity 48 is the exact length of the result: 21 characters for the prefix, 26 for the
   * class name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(48) { append("GeneratedJsonAdapter(").append("ResultPurchaseSubscription").append(')') }
}
