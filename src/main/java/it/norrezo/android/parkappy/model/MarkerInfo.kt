/*
 * Holds an optional title and snippet, and compares instances by both values.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
class MarkerInfo(
    val title: String? = null,
    val snippet: String? = null
) : Serializable {
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is MarkerInfo) return false

		if (title != other.title) return false
		if (snippet != other.snippet) return false

		return true
	}
	
	override fun hashCode(): Int {
		// A null field counts as 0, so two null fields hash to 0. Title "a" with a null snippet
		// gives 97, then 31 * 97 + 0 = 3007.
		var result = title?.hashCode() ?: 0
		result = 31 * result + (snippet?.hashCode() ?: 0)
		return result
	}
	
	override fun toString(): String {
		return "MarkerInfo(title=$title, snippet=$snippet)"
	}
}
