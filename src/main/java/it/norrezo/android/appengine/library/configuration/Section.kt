/*
 * Holds one configuration section with its display strings and an optional array of SectionItem
 * children, and makes it Parcelable so it can be passed through a Parcel. equals and hashCode are
 * written by hand so that the items array counts by content rather than by reference.
 * writeToParcel and Creator.createFromParcel must handle the fields in exactly the same order,
 * with items encoded as a presence flag, a count and then each item in turn. getSectionType maps
 * the raw type string onto SectionType.
 */
package it.norrezo.android.appengine.library.configuration

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class Section(
    var id: String,
    var title: String?,
    var subtitle: String?,
    var type: String?,
    var description: String?,
    var controller: String?,
    var image: String?,
    var color: String?,
    var iconColor: String?,
    var url: String?,
    var alternativeUrl: String?,
    var items: Array<SectionItem>?
): Parcelable {
    // Manually implement everything comparable data classes offer,
    // plus implementation aware Parcelable support
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Section

        if (id != other.id) return false
        if (title != other.title) return false
        if (subtitle != other.subtitle) return false
        if (type != other.type) return false
        if (description != other.description) return false
        if (controller != other.controller) return false
        if (image != other.image) return false
        if (color != other.color) return false
        if (iconColor != other.iconColor) return false
        if (url != other.url) return false
        if (alternativeUrl != other.alternativeUrl) return false
        // Arrays are compared by content, not by reference
        val items = this.items
        // Two null arrays are equal, while null against a non-null array, even an empty one, is
        // unequal.
        if (items != null) {
            val otherItems = other.items ?: return false
            if (!items.contentEquals(otherItems)) return false
        } else if (other.items != null) return false

        return true
    }

    /**
     * Folds the fields together with the usual multiply-by-31 scheme. alternativeUrl is left out
     * of the hash, but equal sections still hash alike because equals checks every field that is
     * mixed in here.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (controller?.hashCode() ?: 0)
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (color?.hashCode() ?: 0)
        result = 31 * result + (iconColor?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (items?.contentHashCode() ?: 0)
        return result
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.id)
        out.writeString(this.title)
        out.writeString(this.subtitle)
        out.writeString(this.type)
        out.writeString(this.description)
        out.writeString(this.controller)
        out.writeString(this.image)
        out.writeString(this.color)
        out.writeString(this.iconColor)
        out.writeString(this.url)
        out.writeString(this.alternativeUrl)
        // After the strings comes 0 for null, or 1 then the count then each item. Two items give
        // 1, 2, item, item, and an empty array gives 1, 0.
        if (this.items == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(this.items!!.size)
            for (item in this.items!!) {
                // Each item writes its own subitems recursively, so the whole tree is laid out
                // inline in this parcel.
                item.writeToParcel(out, flags)
            }
        }
    }

    class Creator : Parcelable.Creator<Section> {
        /**
         * Reads must mirror writeToParcel field for field. The first readInt is the presence flag,
         * and only when it is nonzero is a second readInt taken as the array length.
         */
        override fun createFromParcel(parcel: Parcel): Section = Section(
            id = parcel.readString(),
            title = parcel.readString(),
            subtitle = parcel.readString(),
            type = parcel.readString(),
            description = parcel.readString(),
            controller = parcel.readString(),
            image = parcel.readString(),
            color = parcel.readString(),
            iconColor = parcel.readString(),
            url = parcel.readString(),
            alternativeUrl = parcel.readString(),
            items = if (parcel.readInt() == 0) null else Array(parcel.readInt()) { SectionItem.CREATOR.createFromParcel(parcel) }
        )

        /**
         * Returns an all-null array of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<Section?> = Array(size) { null }
    }

    /**
     * Null when type is null or matches no SectionType value.
     */
    fun getSectionType(): SectionType? = type?.let { type -> SectionType.forText(type) }

    companion object {
        /**
         * Exposes CREATOR as a static field, which the Android Parcelable mechanism looks up by
         * that name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Section> = Creator()
    }
}
