/*
 * Reads and writes the purchase-ticket reply by hand with Moshi. fromJson matches each key against
 * options, decodes its value with that field's adapter and builds PurchaseParkingTicket once the
 * object ends. toJson writes the same five keys back in the same order. The String adapter made
 * for code also serves msg and payment_status.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import it.norrezo.android.parkappy.model.ResultPurchaseParkingTicket

/**
 * Moshi adapter for [PurchaseParkingTicket].
 */
class PurchaseParkingTicketJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PurchaseParkingTicket>() {
  /**
   * The order fixes the indexes checked in fromJson: 0=status, 1=code, 2=msg, 3=payment_status,
   * 4=results.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "code",
      "msg", "payment_status", "results")

  private val statusAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "status")

  private val codeAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "code")

  private val resultsAdapter: JsonAdapter<ResultPurchaseParkingTicket> =
      moshi.adapter(ResultPurchaseParkingTicket::class.java, emptySet(), "results")

  /**
   * The argument only presizes the builder.
   */
  override fun toString(): String = buildString(43) {
    append("GeneratedJsonAdapter(").append("PurchaseParkingTicket").append(')')
  }

  override fun fromJson(reader: JsonReader): PurchaseParkingTicket? {
    var status: String? = null
    var code: String? = null
    var message: String? = null
    var paymentStatus: String? = null
    var results: ResultPurchaseParkingTicket? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // selectName consumes no name when it returns -1, so the unknown key is skipped before
          // its value, and unknown keys are ignored.
          reader.skipName()
          reader.skipValue()
        }
        // Only status is required; the other keys accept both null and absence.
        0 -> status = statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        1 -> code = codeAdapter.fromJson(reader)
        2 -> message = codeAdapter.fromJson(reader)
        3 -> paymentStatus = codeAdapter.fromJson(reader)
        4 -> results = resultsAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    // A status key that never appeared fails here with missingProperty, while an explicit null
    // already failed in the loop. A repeated key keeps its last value.
    return PurchaseParkingTicket(
        status = status ?: throw Util.missingProperty("status", "status", reader),
        code = code,
        message = message,
        paymentStatus = paymentStatus,
        results = results
    )
  }

  override fun toJson(writer: JsonWriter, value: PurchaseParkingTicket?) {
    if (value == null) {
      // A null value is rejected instead of being written as JSON null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    statusAdapter.toJson(writer, value.status)
    writer.name("code")
    codeAdapter.toJson(writer, value.code)
    writer.name("msg")
    // The message property goes out under msg, matching the name fromJson reads.
    codeAdapter.toJson(writer, value.message)
    writer.name("payment_status")
    codeAdapter.toJson(writer, value.paymentStatus)
    writer.name("results")
    resultsAdapter.toJson(writer, value.results)
    writer.endObject()
  }
}
