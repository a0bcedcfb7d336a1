/*
 * Describes one item the user is asked to accept, with its possible values and saved response. As
 * a data class it gets equality and copy from all ten properties. Two JSON keys differ from the
 * property names, set through @Json.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Request to be accepted by the user, with its possible values and saved response
 */
@JsonClass(generateAdapter = true)
data class AcceptanceRequest(
    val id: Int,
    val title: String?,
    val text: String?,
    val values: List<AcceptanceRequestValue>?,
    val link: String?,
    val order: Int,
    val version: Int,
    @Json(name = "XaoAppId") val appId: String,
    @Json(name = "saved_response") val savedResponse: AcceptanceRequestSavedResponse?,
    val ask: Boolean?
) : Serializable {
    /**
     * Lists all ten properties in declaration order.
     */
    override fun toString() = "AcceptanceRequest(id=$id, title=$title, text=$text, values=$values, link=$link, order=$order, version=$version, appId=$appId, savedResponse=$savedResponse, ask=$ask)"
}
