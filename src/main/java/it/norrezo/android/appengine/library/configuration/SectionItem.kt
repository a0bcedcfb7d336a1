/*
 * Describes one entry within a section, whose subitems are the same type and so form a tree, and
 * makes it Parcelable. equals and hashCode compare the subitems array by content, which recurses
 * through the whole tree. writeToParcel and Creator.createFromParcel share one field order: ten
 * strings, then a presence flag, then, when subitems are present, a count followed by each subitem
 * encoded the same way.
 */
package it.norrezo.android.appengine.library.configuration

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class SectionItem(
    var title: String,
    var subtitle: String?,
    var type: String?,
    var description: String?,
    var image: String?,
    var icon: String?,
    var color: String?,
    var controller: String?,
    var action: String?,
    var backgroundColor: String?,
    var subitems: Array<SectionItem>?
): Parcelable {
    // Manually implement everything comparable data classes offer,
    // plus implementation aware Parcelable support
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SectionItem

        if (title != other.title) return false
        if (subtitle != other.subtitle) return false
        if (type != other.type) return false
        if (description != other.description) return false
        if (image != other.image) return false
        if (icon != other.icon) return false
        if (color != other.color) return false
        if (controller != other.controller) return false
        if (action != other.action) return false
        if (backgroundColor != other.backgroundColor) return false
        // Arrays are compared by content, not by reference
        val subitems = this.subitems
        // Null on both sides counts as equal, while null against any array, even an empty one,
        // does not.
        if (subitems != null) {
            val otherSubitems = other.subitems ?: return false
            // contentEquals calls equals on each pair of subitems, so the comparison descends
            // through the whole nested tree.
            if (!subitems.contentEquals(otherSubitems)) return false
        } else if (other.subitems != null) return false

        return true
    }

    /**
     * Starts from the non-null title and folds in every other field, counting null as 0 and
     * hashing subitems by content.
     */
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (icon?.hashCode() ?: 0)
        result = 31 * result + (color?.hashCode() ?: 0)
        result = 31 * result + (controller?.hashCode() ?: 0)
        result = 31 * result + (action?.hashCode() ?: 0)
        result = 31 * result + (backgroundColor?.hashCode() ?: 0)
        result = 31 * result + (subitems?.contentHashCode() ?: 0)
        return result
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.title)
        out.writeString(this.subtitle)
        out.writeString(this.type)
        out.writeString(this.description)
        out.writeString(this.image)
        out.writeString(this.icon)
        out.writeString(this.color)
        out.writeString(this.controller)
        out.writeString(this.action)
        out.writeString(this.backgroundColor)
        // A null array writes only 0. Otherwise it writes 1, the count and each subitem, so three
        // subitems give 1, 3 and three nested encodings.
        if (this.subitems == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(this.subitems!!.size)
            for (subitem in this.subitems!!) {
                subitem.writeToParcel(out, flags)
            }
        }
    }

    class Creator : Parcelable.Creator<SectionItem> {
        /**
         * Must read in the same order writeToParcel wrote. A change to one side needs the same
         * change on the other, or every later field shifts. The presence flag is read before the
         * length, and each subitem is read recursively through CREATOR.
         */
        override fun createFromParcel(parcel: Parcel): SectionItem = SectionItem(
            title = parcel.readString(),
            subtitle = parcel.readString(),
            type = parcel.readString(),
            description = parcel.readString(),
            image = parcel.readString(),
            icon = parcel.readString(),
            color = parcel.readString(),
            controller = parcel.readString(),
            action = parcel.readString(),
            backgroundColor = parcel.readString(),
            subitems = if (parcel.readInt() == 0) null else Array(parcel.readInt()) { SectionItem.CREATOR.createFromParcel(parcel) }
        )

        /**
         * Returns an array of nulls of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<SectionItem?> = Array(size) { null }
    }

    /**
     * Null when type is null or its text matches no SectionType.
     */
    fun getSectionType(): SectionType? = type?.let { type -> SectionType.forText(type) }

    companion object {
        /**
         * Exposes the static CREATOR field that the Android Parcelable lookup requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SectionItem> = Creator()
    }
}
