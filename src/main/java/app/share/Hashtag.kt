package app.share

import android.os.Parcel
import android.os.Parcelable

/**
 * Model for hashtags.
 */
class Hashtag private constructor(private val tag: String?) : Parcelable {
    fun getTag(): String? {
        return tag
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tag)
    }

    /**
     * Reads only the tag string, matching writeToParcel.
     */
    constructor(parcel: Parcel) : this(parcel.readString())

    class Builder {
        private var tag: String? = null

        /**
         * Constructor.
         */
        constructor()

        fun getTag(): String? {
            return tag
        }

        /**
         * With a given hashtag.
         *
         * @param tag The tag.
         * @return The builder.
         */
        fun setTag(tag: String?): Builder {
            this.tag = tag

            return this
        }

        /**
         * Given a hashtag.
         *
         * @param hashtag The hashtag.
         * @return The builder.
         */
        fun from(hashtag: Hashtag?): Builder {
            // A null hashtag leaves the current tag unchanged.
            return if (hashtag == null) this else setTag(hashtag.getTag())
        }

        /**
         * Built from the provided `parcel`.
         *
         * @param parcel The parcel.
         * @return The builder.
         */
        fun readFromParcel(parcel: Parcel): Builder {
            // Expects a Hashtag written with writeParcelable. A null one leaves the tag as it was.
            return from(parcel.readParcelable(Hashtag::class.java.classLoader))
        }

        /**
         * Creates a Hashtag instance from the builder's values.
         *
         * @return The hashtag.
         */
        fun build(): Hashtag {
            // Never null. With no tag set, the result holds a null tag.
            return Hashtag(getTag())
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Hashtag> = object : Parcelable.Creator<Hashtag> {
            override fun newArray(size: Int): Array<Hashtag?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(source: Parcel): Hashtag {
                return Hashtag(source)
            }
        }
    }
}
