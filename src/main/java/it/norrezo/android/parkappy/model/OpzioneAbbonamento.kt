/*
 * Holds id and descrizione, plus the optional tariffa and descrizioneTariffa; Moshi reads the
 * latter from the descrizione_tariffa key, and Serializable allows Java serialization.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class OpzioneAbbonamento(val id: String,
                              val descrizione: String,
                              val tariffa: String?,
                              @Json(name = "descrizione_tariffa")
                              val descrizioneTariffa: String?
) : Serializable
