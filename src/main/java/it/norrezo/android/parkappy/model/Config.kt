/*
 * Holds the app configuration read from JSON: menu entries, the user, two notice texts and payment
 * methods. All five are nullable, so any of them may be absent.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class Config(
    val menu: List<MenuItem>?,
    @Json(name = "appy_user") val appyUser: User?,
    @Json(name = "invoice_notice") val invoiceNotice: String?,
    @Json(name = "e_invoice_notice") val eInvoiceNotice: String?,
    @Json(name = "payment_methods") val paymentMethods: List<PaymentMethod>?,
) : Serializable {
    // The names the screens read these values under.
    val invoiceNoticeText get() = invoiceNotice
}
