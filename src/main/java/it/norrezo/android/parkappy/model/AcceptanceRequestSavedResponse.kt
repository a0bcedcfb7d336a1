/*
 * Carries an int value, a date string and an int version, and is also Java-serializable.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class AcceptanceRequestSavedResponse(
    val value: Int,
    val date: String,
    val version: Int,
) : Serializable
