/*
 * Wraps an optional Bundle as a Parcelable with read-only access to its keys and values. The
 * wrapper writes itself with writeBundle and rebuilds from readBundle. Builder merges entries into
 * its own Bundle, taken from another wrapper or from a wrapper read out of a Parcel with
 * readParcelable. The reading side must match whichever write was used.
 */
package app.share

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * Model the data that can be stored in [Bundle].
 */
class BundleWrapper private constructor(private val bundle: Bundle?) : Parcelable {
    fun getValue(s: String?): Any? {
        return bundle?.get(s)
    }

    fun getKeys(): Set<String> {
        // A null bundle gives an empty key set rather than null.
        return bundle?.keySet() ?: emptySet<String>()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeBundle(bundle)
    }

    constructor(parcel: Parcel) : this(parcel.readBundle(BundleWrapper::class.java.classLoader))

    class Builder {

        private val bundle: Bundle = Bundle()

        fun getBundle(): Bundle {
            return bundle
        }

        fun addFromParcel(parcel: Parcel): Builder {
            // If readParcelable yields null, putAll adds nothing and the builder is returned
            // unchanged.
            return putAll(parcel.readParcelable(BundleWrapper::class.java.classLoader))
        }

        fun putAll(wrapper: BundleWrapper?): Builder {
            if (wrapper != null) {
                this.bundle.putAll(wrapper.bundle)
            }
            return this
        }

        fun build(): BundleWrapper {
            // The builder's own Bundle is wrapped without a copy, so a later putAll on the same
            // builder also changes wrappers already built.
            return BundleWrapper(getBundle())
        }

    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<BundleWrapper> = object : Parcelable.Creator<BundleWrapper> {
            override fun newArray(size: Int): Array<BundleWrapper?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): BundleWrapper {
                return BundleWrapper(parcel)
            }
        }
    }
}
