/*
 * Extends the shared collection model with an image and a logo URL, filled either from a JSON
 * object's "image" and "logo" keys or from a Parcel. The Parcel constructor reads back exactly
 * what writeToParcel writes, superclass fields first, so both must keep the same order.
 */
package com.belvodex.kktv.sharelibrary.library.model.browse

import android.os.Parcel
import android.os.Parcelable
import app.util.JsonUtils
import com.belvodex.kktv.sharelibrary.library.model.Collection
import org.json.JSONObject

class Country : Collection {
    var image: String = ""
        private set
    var logoUrl: String = ""
        private set

    constructor(jObj: JSONObject) : super(jObj) {
        this.image = JsonUtils.getString(jObj, "image")
        this.logoUrl = JsonUtils.getString(jObj, "logo")
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(image)
        dest.writeString(logoUrl)
    }

    constructor(parcel: Parcel) : super(parcel) {
        // A null string read from the parcel becomes an empty string, so both fields stay
        // non-null.
        this.image = parcel.readString() ?: ""
        this.logoUrl = parcel.readString() ?: ""
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Country> {
        override fun createFromParcel(parcel: Parcel): Country {
            return Country(parcel)
        }

        override fun newArray(size: Int): Array<Country?> {
            return arrayOfNulls(size)
        }
    }
}
