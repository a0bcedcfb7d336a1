package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Every field is required; missing or null JSON values throw on parse.
 */
@JsonClass(generateAdapter = true)
data class AcceptanceRequestValue(
    val text: String,
    val value: Int,
    val default: Boolean,
) : Serializable {
    // The names the screens read these values under.
    val defaultValue get() = `default`
}
