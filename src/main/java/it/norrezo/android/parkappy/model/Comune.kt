package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Only id is required; it is read from the JSON key id_comune.
 */
@JsonClass(generateAdapter = true)
data class Comune(
        @Json(name = "id_comune") val id : Int,
        val nome : String?,
        val abbonamento : Int?

): Serializable {
    // The names the screens read these values under.
    val name get() = nome
}
