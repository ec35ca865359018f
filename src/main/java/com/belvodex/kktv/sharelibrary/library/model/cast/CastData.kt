/*
 * Holds the two subtitle tracks and a subtitle background flag for casting, and carries them
 * through a Parcel. writeToParcel and the Parcel constructor must agree on field order: main
 * subtitle, then second subtitle, then the flag as an int.
 */
package com.belvodex.kktv.sharelibrary.library.model.cast

import android.os.Parcel
import android.os.Parcelable

class CastData() : Parcelable {
    var mainSubtitle: String = ""
    var secondSubtitle: String = ""
    var isEnableSubtitleBackground: Boolean = false
    constructor(source: Parcel) : this() {
        mainSubtitle       = source.readString() ?: ""
        secondSubtitle   = source.readString() ?: ""
        // The flag travels as 1 for true and 0 for false, and any value other than 1 reads back as
        // false.
        isEnableSubtitleBackground   = 1 == source.readInt()
    }
    constructor(
        mainSubtitle: String,
        secondSubtitle: String,
        isEnableSubtitleBackground: Boolean
    ) : this() {
        this.mainSubtitle            = mainSubtitle
        this.secondSubtitle        = secondSubtitle
        this.isEnableSubtitleBackground = isEnableSubtitleBackground
    }

    /**
     * Joins the three fields as label-value pairs, for example ending in
     * "isEnableSubtitleBackground: false".
     */
    override fun toString(): String {
        return "mainSubtitle: " + mainSubtitle + ", " +
                "secondSubtitle: " + secondSubtitle + ", " +
                "isEnableSubtitleBackground: " + isEnableSubtitleBackground
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(mainSubtitle)
        dest.writeString(secondSubtitle)
        dest.writeInt(if (isEnableSubtitleBackground) 1 else 0)
    }
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CastData> {
        override fun createFromParcel(source: Parcel): CastData {
            return CastData(source)
        }

        override fun newArray(size: Int): Array<CastData?> {
            return arrayOfNulls<CastData>(size)
        }
    }

}
