/*
 * Wraps an optional Bundle of media values as a Parcelable, with typed lookups for Bitmap and Uri
 * entries. It is written with writeBundle and rebuilt with readBundle. Builder merges entries from
 * other MediaBundles, either passed in directly or read from a Parcel through readParcelable and
 * CREATOR. build wraps the builder's own Bundle without copying it, so later merges on the same
 * builder also show up in bundles already built.
 */
package app.share

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * Model the data that can be stored in [Bundle].
 */
class MediaBundle private constructor(private val bundle: Bundle?) : Parcelable {
    /**
     * The safe cast gives null both for a missing key and for a value of another type. For
     * example, a key that holds a Uri returns null here.
     */
    fun getBitmap(s: String?): Bitmap? {
        return bundle?.get(s) as? Bitmap
    }

    fun getUri(s: String?): Uri? {
        return bundle?.get(s) as? Uri
    }

    /**
     * A null bundle gives an empty set rather than null.
     */
    fun getKeys(): Set<String> {
        return bundle?.keySet() ?: emptySet<String>()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeBundle(bundle)
    }

    constructor(parcel: Parcel) : this(parcel.readBundle(MediaBundle::class.java.classLoader))

    class Builder {

        private val bundle: Bundle = Bundle()

        fun getBundle(): Bundle {
            return bundle
        }

        fun addFromParcel(parcel: Parcel): Builder {
            // A null parcelable read leaves the builder unchanged.
            return putAll(parcel.readParcelable(MediaBundle::class.java.classLoader))
        }

        fun putAll(media: MediaBundle?): Builder {
            if (media != null) {
                this.bundle.putAll(media.bundle)
            }
            return this
        }

        fun build(): MediaBundle {
            return MediaBundle(getBundle())
        }

    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<MediaBundle> = object : Parcelable.Creator<MediaBundle> {
            override fun newArray(size: Int): Array<MediaBundle?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): MediaBundle {
                return MediaBundle(parcel)
            }
        }
    }
}
