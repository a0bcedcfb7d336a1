/*
 * Holds a title and a URL, both required strings when decoded from JSON.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class FAQ(
    val title: String,
    val url: String,
) : Serializable
