/*
 * A ShareContent variant that also carries a label, a BundleWrapper of extras and a MediaBundle,
 * and it can be created only from a Parcel. The constructor reads the base fields first, then the
 * label, extras and media. This is the same order that writeToParcel writes them, so changing one
 * side alone misreads every later field.
 */
package app.share

import android.os.Parcel
import android.os.Parcelable

class ExtendedContent(parcel: Parcel) : ShareContent<ExtendedContent, Nothing>(parcel) {

    private var label: String? = parcel.readString()
    /**
     * Extras and media are never null, even when the parcel held none, because build always wraps
     * the builder's Bundle.
     */
    private var extras: BundleWrapper? = BundleWrapper.Builder().addFromParcel(parcel).build()
    private var media: MediaBundle? = MediaBundle.Builder().addFromParcel(parcel).build()

    fun getExtras(): BundleWrapper? {
        return extras
    }

    fun getLabel(): String? {
        return label
    }

    fun getMedia(): MediaBundle? {
        return media
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeString(label)
        out.writeParcelable(extras, 0)
        out.writeParcelable(media, 0)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ExtendedContent> = object : Parcelable.Creator<ExtendedContent> {
            override fun newArray(size: Int): Array<ExtendedContent?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): ExtendedContent {
                return ExtendedContent(parcel)
            }
        }
    }
}
