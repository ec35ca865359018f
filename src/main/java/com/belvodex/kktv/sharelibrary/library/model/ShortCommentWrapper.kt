/*
 * Holds a user's own comments, the full comment list, a per-user comment limit and an admin flag,
 * built either from a server JSON object or from a Parcel. The JSON constructor fills only the
 * fields whose keys are present, and the Parcel constructor reads fields in exactly the order
 * writeToParcel writes them.
 */
package com.belvodex.kktv.sharelibrary.library.model

import android.os.Parcel
import android.os.Parcelable
import app.util.JsonUtils
import org.json.JSONException
import org.json.JSONObject

class ShortCommentWrapper : Parcelable {

    var selfComments: ArrayList<Comment>? = arrayListOf()
        private set

    var allComments: ArrayList<Comment>? = arrayListOf()
        private set

    var maxCommentsLimit: Int = 5
        private set

    var isAdmin: Boolean = false
        private set

    constructor(jsonObject: JSONObject) {
        try {

            if (jsonObject.has("selfCreateComments")) {
                selfComments =
                    JsonUtils.getList(jsonObject, "selfCreateComments", Comment::class.java)

                // Every comment the user created is flagged with isLike set to true before being
                // stored.
                selfComments?.forEach {
                    it.isLike = true
                }
            }

            if (jsonObject.has("allComments")) {
                allComments =
                    JsonUtils.getList(jsonObject, "allComments", Comment::class.java)
            }

            // Without the key the limit becomes 0, not the default 5, so
            // isSelfCommentsLimitReached is true even with no comments, since 0 >= 0.
            maxCommentsLimit = jsonObject.optInt("maxCommentsLimit", 0)

            isAdmin = jsonObject.optBoolean("isAdmin", false)
        } catch (jsonE: JSONException) {
            // A JSONException leaves fields assigned before it in place and the rest at their
            // defaults.
            jsonE.printStackTrace()
        }

    }

    fun clear() {
        selfComments!!.clear()
        allComments!!.clear()
    }

    /**
     * Throws NullPointerException if selfComments is null; with a limit of 5, four own comments
     * give false and five give true.
     */
    fun isSelfCommentsLimitReached(): Boolean = selfComments!!.size >= maxCommentsLimit

    fun setAdmin(isAdmin: Boolean): ShortCommentWrapper {
        this.isAdmin = isAdmin
        return this
    }

    constructor()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(this.selfComments)
        dest.writeTypedList(this.allComments)
        dest.writeInt(this.maxCommentsLimit)
        dest.writeByte((if (this.isAdmin) 1 else 0).toByte())
    }

    protected constructor(`in`: Parcel) {
        this.selfComments = `in`.createTypedArrayList(Comment.CREATOR)
        this.allComments = `in`.createTypedArrayList(Comment.CREATOR)
        this.maxCommentsLimit = `in`.readInt()
        this.isAdmin = `in`.readByte().toInt() != 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ShortCommentWrapper> =
            object : Parcelable.Creator<ShortCommentWrapper> {
                override fun createFromParcel(source: Parcel): ShortCommentWrapper =
                    ShortCommentWrapper(source)

                override fun newArray(size: Int): Array<ShortCommentWrapper?> =
                    arrayOfNulls(size)
            }
    }
}
