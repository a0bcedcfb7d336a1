package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Every field is nullable; the JSON key for deviceId is device_id.
 */
@JsonClass(generateAdapter = true)
data class ChangeDevice(
        val status : String?,
        val timestamp : Int?,
        val timeout : Int?,
        @Json(name = "device_id") val deviceId : String?,
        val method : String?,
        val code : String?

) : Serializable
