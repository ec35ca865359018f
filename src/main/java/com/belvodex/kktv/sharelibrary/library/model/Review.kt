package com.belvodex.kktv.sharelibrary.library.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * The "review" block of a title. The app reads none of its fields, so it only travels with the title.
 */
class Review() : Parcelable {

    constructor(json: JSONObject) : this()

    private constructor(parcel: Parcel) : this()

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Review> {
        override fun createFromParcel(parcel: Parcel): Review = Review(parcel)

        override fun newArray(size: Int): Array<Review?> = arrayOfNulls(size)
    }
}
