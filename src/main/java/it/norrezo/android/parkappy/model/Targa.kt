/*
 * Models a Targa JSON record: the three Int ids and numeroTarga are non-null, while descrizione
 * and colore may be null.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import java.io.Serializable

@JsonClass(generateAdapter = true)
data class Targa(
  @Json(name = "id_targa")
  val id: Int,
  @Json(name = "id_utente")
  val idUtente: Int,
  @Json(name = "appy_id")
  val appyId: Int,
  @Json(name = "numero_targa")
  val numeroTarga: String,
  val descrizione: String?,
  val colore: String?
) : Serializable {
    // The names the screens read these values under.
    val number get() = numeroTarga
    /**
     * These aliases return the underlying property directly, with no conversion.
     */
    val color get() = colore
    val description get() = descrizione
}
