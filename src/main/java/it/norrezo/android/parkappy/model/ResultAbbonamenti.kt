/*
 * Wraps a server reply carrying an Abbonamento list, a server timestamp, a date and an execution
 * time; every property is nullable, so any may be absent.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class ResultAbbonamenti(
    @Json(name = "server_timestamp")
    val serverTimestamp: String?,
    @Json(name = "server_date")
    val serverDate: String?,
    @Json(name = "executionTime")
    val executionTime: Float?,
    val abbonamenti: List<Abbonamento>?
) : Serializable
