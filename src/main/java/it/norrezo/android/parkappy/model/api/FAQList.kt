package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.parkappy.model.FAQ
import response.ApiResponse

/**
 * ### FAQList
 * Model per la lista di FAQ ricevuta dal server.
 *
 */
@JsonClass(generateAdapter = true)
data class FAQList(
    @Json(name = "status")  override val status: String,
    @Json(name = "code")    val code: String?,
    @Json(name = "msg")     override val message: String?,
    val results: List<FAQ>?
) : ApiResponse()
