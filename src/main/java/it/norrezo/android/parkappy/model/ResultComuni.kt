package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Both fields are nullable, so a response lacking either key still parses.
 */
@JsonClass(generateAdapter = true)
data class ResultComuni(
    @Json(name = "executionTime") val executionTime: Float?,
    val comuni: List<Map<String,Comune>>?
) : Serializable {
    // The names the screens read these values under.
    val comuniList get() = comuni
}
