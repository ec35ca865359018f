/*
 * Holds one comment's text, its count, whether it is liked and an id. It can be built from plain
 * values, from a JSON object, or from a Parcel, so it can pass between Android components.
 */
package com.belvodex.kktv.sharelibrary.library.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class Comment : Parcelable {

    var comment: String? = null
    var count: Int = 0
    var isLike: Boolean = false
    val id: String
    constructor(comment: String?, count: Int, like: Boolean, id: String = "") {
        this.comment = comment
        this.count = count
        this.isLike = like
        this.id = id
    }

    /**
     * Missing keys fall back to an empty id and empty text, a count of 0 and not liked; the like
     * flag comes from the "selected" key.
     */
    constructor(jsonObject: JSONObject) {
        this.id = jsonObject.optString("id", "")
        this.comment = jsonObject.optString("comment", "")
        this.count = jsonObject.optInt("count", 0)
        this.isLike = jsonObject.optBoolean("selected", false)
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, with the flag stored as one
     * byte; an id read back as null becomes an empty string.
     */
    protected constructor(parcel: Parcel) {
        comment = parcel.readString()
        count = parcel.readInt()
        isLike = parcel.readByte().toInt() != 0
        id = parcel.readString() ?: ""
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(comment)
        dest.writeInt(count)
        dest.writeByte((if (isLike) 1 else 0).toByte())
        dest.writeString(id)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Comment> = object : Parcelable.Creator<Comment> {
            override fun createFromParcel(source: Parcel): Comment {
                return Comment(source)
            }

            override fun newArray(size: Int): Array<Comment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
