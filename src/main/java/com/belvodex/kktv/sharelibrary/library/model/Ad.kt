package com.belvodex.kktv.sharelibrary.library.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A promotion from v3/ads, read with Gson and shown full screen by PromotionDialog.
 */
class Ad(
    @SerializedName("id") val adId: String? = null,
    @SerializedName("name") val adName: String? = null,
    @SerializedName("provider") val adProvider: String? = null,
    @SerializedName("source") val adSource: String? = null,
    @SerializedName("target") val adTarget: String? = null,
    @SerializedName("image_url") val adImageUrl: String? = null,
    @SerializedName("action_link") val adActionLink: String? = null,
    @SerializedName("action_link_text") val adActionLinkText: String? = null,
    @SerializedName("action_link_bg") val adActionLinkBg: String? = null
) : Parcelable {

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

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Ad> {
        override fun createFromParcel(parcel: Parcel): Ad = Ad(parcel)

        override fun newArray(size: Int): Array<Ad?> = arrayOfNulls(size)
    }
}
