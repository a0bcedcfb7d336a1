/*
 * Holds an optional message and an optional string-to-string map of actions, both nullable.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class AlertUtente(
        val message : String?,
        val actions : Map<String, String>?
): Serializable
