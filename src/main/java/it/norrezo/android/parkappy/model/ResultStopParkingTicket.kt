/*
 * Holds five nullable values that ResultStopParkingTicketJsonAdapter reads from JSON; only
 * id_sosta and data_fine_sosta_effettiva use keys that differ from the property names.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class ResultStopParkingTicket(
    @Json(name = "id_sosta")    val idSosta: Int?,
    val residuo: Boolean?,
    @Json(name = "data_fine_sosta_effettiva") val dataFineSostaEffettiva: String?,
    val costo: Float?,
    val fee: Float?,
): Serializable
