/*
 * Holds one subscription as read from JSON. Only id and nome are required, and it is Serializable
 * so it can travel in intents or bundles. Equality, hashing and toString are written by hand over
 * all seven constructor values, and the English-named getters simply return the Italian fields.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * This class represents a subscription.
 *
 * It collects information about a subscription, its options and meta information.
 */
@JsonClass(generateAdapter = true)
class Abbonamento(
    val id: String,
    val nome: String,
    val tipologia: String?,
    val zona: String?,
    val alert: String?,
    val opzioni: List<OpzioneAbbonamento>?,
    val meta: MetaAbbonamento?
) : Serializable {

    // The names the screens read these values under.
    val name get() = nome
    val options get() = opzioni
    val zone get() = zona
    /**
     * Two instances are equal when all seven values match, including the nested option list and
     * meta. A new constructor property must also be added here, in hashCode and in toString.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Abbonamento) return false
        return (id == other.id
                && nome == other.nome
                && tipologia == other.tipologia
                && zona == other.zona
                && alert == other.alert
                && opzioni == other.opzioni
                && meta == other.meta)
    }

    /**
     * Uses the usual multiply-by-31 fold in the same field order as equals, with null fields
     * contributing 0, so equal objects always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + nome.hashCode()
        result = 31 * result + (tipologia?.hashCode() ?: 0)
        result = 31 * result + (zona?.hashCode() ?: 0)
        result = 31 * result + (alert?.hashCode() ?: 0)
        result = 31 * result + (opzioni?.hashCode() ?: 0)
        result = 31 * result + (meta?.hashCode() ?: 0)
        return result
    }

    override fun toString() = "Abbonamento(" +
            "id=$id, " +
            "nome=$nome, " +
            "tipologia=$tipologia, " +
            "zona=$zona, " +
            "alert=$alert, " +
            "opzioni=$opzioni, " +
            "meta=$meta" +
            ")"
}
