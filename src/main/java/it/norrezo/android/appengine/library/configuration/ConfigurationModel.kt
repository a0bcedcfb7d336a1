/*
 * Holds the parsed configuration, with every field nullable. Equality and hashing are overridden
 * so that the tabBarItems array is compared by its elements rather than by reference, which keeps
 * equals and hashCode consistent.
 */
package it.norrezo.android.appengine.library.configuration

data class ConfigurationModel(
    var api: Map<String, APIItem>?,
    var tabBarItems: Array<TabBarItem>?,
    var tabBarHeight: Float?,
    var imagesBaseURL: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ConfigurationModel

        if (api != other.api) return false
        // arrays are compared by content
        if (tabBarItems != null) {
            // Models with the array on one side only are unequal, while models with both arrays
            // null are equal.
            if (other.tabBarItems == null) return false
            if (!tabBarItems.contentEquals(other.tabBarItems)) return false
        } else if (other.tabBarItems != null) return false
        if (tabBarHeight != other.tabBarHeight) return false
        if (imagesBaseURL != other.imagesBaseURL) return false

        return true
    }

    override fun hashCode(): Int {
        var result = api?.hashCode() ?: 0
        // Each null field adds 0, so a model whose fields are all null hashes to 0.
        result = 31 * result + (tabBarItems?.contentHashCode() ?: 0)
        result = 31 * result + (tabBarHeight?.hashCode() ?: 0)
        result = 31 * result + (imagesBaseURL?.hashCode() ?: 0)
        return result
    }
}
