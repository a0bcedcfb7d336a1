/*
 * Converts Config to and from JSON, handing each property to an adapter obtained from Moshi once,
 * at construction. fromJson walks the object's names, matches each against a fixed options table
 * and stores the decoded value in a local, then builds Config once the object ends. toJson writes
 * the five names in a fixed order. Every property is nullable, so nothing read here is required.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class ConfigJsonAdapter(moshi: Moshi) : JsonAdapter<Config>() {
    /**
     * The order of these names fixes the indexes that selectName returns, and the branches in
     * fromJson rely on them. Adding a name means adding a branch with its new index.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("menu", "appy_user", "invoice_notice", "e_invoice_notice",
            "payment_methods")

    private val menuAdapter: JsonAdapter<List<MenuItem>?> = moshi.adapter(Types.newParameterizedType(List::class.java,
            MenuItem::class.java), emptySet(), "menu")

    private val appyUserAdapter: JsonAdapter<User?> = moshi.adapter(User::class.java, emptySet(),
            "appyUser")

    /**
     * Shared by both notice properties; the last argument is only the property name Moshi reports
     * in errors.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "invoiceNotice")

    private val paymentMethodsAdapter: JsonAdapter<List<PaymentMethod>?> = moshi.adapter(Types.newParameterizedType(List::class.java,
            PaymentMethod::class.java), emptySet(), "paymentMethods")

    override fun fromJson(reader: JsonReader): Config {
        reader.beginObject()
        var menu: List<MenuItem>? = null
        var appyUser: User? = null
        var invoiceNotice: String? = null
        var eInvoiceNotice: String? = null
        var paymentMethods: List<PaymentMethod>? = null
        // A name that appears twice keeps its last value, and a name that never appears leaves its
        // local null.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> menu = menuAdapter.fromJson(reader)
                1 -> appyUser = appyUserAdapter.fromJson(reader)
                2 -> invoiceNotice = nullableStringAdapter.fromJson(reader)
                3 -> eInvoiceNotice = nullableStringAdapter.fromJson(reader)
                4 -> paymentMethods = paymentMethodsAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // selectName leaves an unmatched name unread, so both the name and its value
                    // must be skipped before hasNext can reach the next pair.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Config(
            menu = menu,
            appyUser = appyUser,
            invoiceNotice = invoiceNotice,
            eInvoiceNotice = eInvoiceNotice,
            paymentMethods = paymentMethods
        )
    }

    override fun toJson(writer: JsonWriter, value_: Config?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Null properties are still handed to the adapters; whether the name then appears with
        // null or is dropped depends on the writer's serializeNulls setting.
        writer.name("menu")
        menuAdapter.toJson(writer, value_.menu)
        writer.name("appy_user")
        appyUserAdapter.toJson(writer, value_.appyUser)
        writer.name("invoice_notice")
        nullableStringAdapter.toJson(writer, value_.invoiceNotice)
        writer.name("e_invoice_notice")
        nullableStringAdapter.toJson(writer, value_.eInvoiceNotice)
        writer.name("payment_methods")
        paymentMethodsAdapter.toJson(writer, value_.paymentMethods)
        writer.endObject()
    }

    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Config").append(')')
    }
}
