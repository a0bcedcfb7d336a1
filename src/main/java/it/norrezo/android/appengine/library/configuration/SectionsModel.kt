/*
 * Holds an optional array of Section values. Equality and hashing are overridden so two models
 * match when both arrays are null, or when both hold equal elements in the same order.
 */
package it.norrezo.android.appengine.library.configuration

data class SectionsModel (
    var sections:Array<Section>?
) {
    // Arrays are compared and hashed by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SectionsModel

        val ownSections = sections
        if (ownSections != null) {
            // If only this side has an array, the models differ.
            val otherSections = other.sections ?: return false
            if (!ownSections.contentEquals(otherSections)) return false
        } else if (other.sections != null) return false

        return true
    }

    override fun hashCode(): Int {
        // A null array hashes to 0, the same for every model without sections.
        return sections?.contentHashCode() ?: 0
    }
}
