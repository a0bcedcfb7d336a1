package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.parkappy.model.ResultAbbonamenti
import response.ApiResponse

/**
 * ### GetAbbonamenti
 * Model per l'oggetto json con gli abbonamenti. Il json contiene lo stato della richiesta,
 * l'eventuale codice e/o messaggio e in results i risultati della richiesta al server.
 *
 */
@JsonClass(generateAdapter = true)
data class GetAbbonamenti(
    @Json(name = "status")  override val status: String,
    @Json(name = "code")    val code: String?,
    @Json(name = "msg")     override val message: String?,
    val results: ResultAbbonamenti?
) : ApiResponse()
