package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.parkappy.model.ResultComuni
import response.ApiResponse

/**
 * ### GetComuni
 * Model per l'oggetto json con i comuni. Il json contiene lo stato della richiesta,
 * l'eventuale codice e/o messaggio e in results i comuni ricevuti dal server.
 *
 */
@JsonClass(generateAdapter = true)
data class GetComuni(
    @Json(name = "status")  override val status: String,
    @Json(name = "code")    val code: String?,
    @Json(name = "msg")     override val message: String?,
    val results: ResultComuni?
) : ApiResponse()
