/*
 * An immutable promotion model with nine nullable string fields, made Parcelable so it can travel
 * in a Parcel. The Parcel constructor and writeToParcel must handle the fields in the same order.
 * CREATOR rebuilds instances from a Parcel.
 */
package com.belvodex.kktv.sharelibrary.library.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A promotion from v3/ads, read with Gson (the JSON keys are the property names) and shown full
 * screen by PromotionDialog.
 */
class Ad(
    val adId: String? = null,
    val adName: String? = null,
    val adProvider: String? = null,
    val adSource: String? = null,
    val adTarget: String? = null,
    val adImageUrl: String? = null,
    val adActionLink: String? = null,
    val adActionLinkText: String? = null,
    val adActionLinkBg: String? = null
) : Parcelable {

    /**
     * Reads the nine strings by position. readString returns null where null was written, so null
     * fields survive the round trip.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Same order as the Parcel constructor reads them.
        dest.writeString(adId)
        dest.writeString(adName)
        dest.writeString(adProvider)
        dest.writeString(adSource)
        dest.writeString(adTarget)
        dest.writeString(adImageUrl)
        dest.writeString(adActionLink)
        dest.writeString(adActionLinkText)
        dest.writeString(adActionLinkBg)
    }

    /**
     * None of the fields is a file descriptor, so no content flags are reported.
     */
    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR gives Ad the static CREATOR field that Parcelable unmarshalling
     * looks up.
     */
    companion object CREATOR : Parcelable.Creator<Ad> {
        override fun createFromParcel(parcel: Parcel): Ad = Ad(parcel)

        override fun newArray(size: Int): Array<Ad?> = arrayOfNulls(size)
    }
}
