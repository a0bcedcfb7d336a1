package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import response.ApiResponse

/**
 * ### GestisciSostePrecedenti
 * Model per l'oggetto json di risposta sulle soste precedenti. Il json contiene lo stato della
 * richiesta e l'eventuale codice e/o messaggio ritornato dal server.
 *
 */
@JsonClass(generateAdapter = true)
data class GestisciSostePrecedenti(
    @Json(name = "status")  override val status: String,
    @Json(name = "code")    val code: String?,
    @Json(name = "msg")     override val message: String?
) : ApiResponse()
