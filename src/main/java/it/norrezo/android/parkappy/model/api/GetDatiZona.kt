/*
 * Response wrapper whose payload is a nullable Zona under the JSON key zona. The key msg fills
 * message, and status is mandatory.
 */
package it.norrezo.android.parkappy.model.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import it.norrezo.android.parkappy.model.Zona

import response.ApiResponse

@JsonClass(generateAdapter = true)
data class GetDatiZona(
  @Json(name = "status") override val status: String,
  @Json(name = "code") val code : String?, // "Nullable value"
  @Json(name = "msg") override val message: String?, // "Nullable value"
  val zona: Zona?
) : ApiResponse()
