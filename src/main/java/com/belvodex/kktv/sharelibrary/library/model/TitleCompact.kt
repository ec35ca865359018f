/*
 * Models a compact media title that can be built from a JSON object, copied field by field from
 * another title, cloned, or sent through an Android Parcel; the fields also carry Gson names. The
 * JSON constructor hands off to parseDetail, which turns server string codes into the nested
 * Status, Type and Label enums through their lookup functions, with UNKNOWN as the fallback.
 * writeToParcel and the Parcel constructor must keep the same field order. Enums travel as
 * ordinals, so reordering fields or enum constants breaks the matching between writer and reader.
 */
package com.belvodex.kktv.sharelibrary.library.model

import android.os.Parcel
import android.os.Parcelable
import app.util.JsonUtils
import com.google.gson.annotations.SerializedName
import org.json.JSONObject
import java.util.Locale

open class TitleCompact() : Cloneable, Parcelable {

    /**
     * Each constant holds the server code, and the Gson name repeats it. fromStatus scans the
     * values in order and matches exactly, so "license_expired" gives EXPIRED, while
     * "License_Expired" or an unlisted code gives UNKNOWN.
     */
    enum class Status(val status: String) {
        @SerializedName("")
        UNKNOWN(""),

        @SerializedName("license_valid")
        VALID("license_valid"),

        @SerializedName("coming_soon")
        COMING_SOON("coming_soon"),

        @SerializedName("license_expired")
        EXPIRED("license_expired");

        companion object {
            fun fromStatus(status: String) :Status {
                values().forEach {
                    if(it.status == status) return it
                }
                return UNKNOWN
            }
        }
    }

    /**
     * fromType works like fromStatus: an exact match on the code, otherwise UNKNOWN. For example,
     * "miniseries" maps to MINI_SERIALS.
     */
    enum class Type(val type: String) {
        @SerializedName("")
        UNKNOWN(""),

        @SerializedName("film")
        FILM("film"),

        @SerializedName("miniseries")
        MINI_SERIALS("miniseries"),

        @SerializedName("series")
        SERIALS("series"),

        @SerializedName("extra")
        EXTRA("extra"),

        @SerializedName("live")
        LIVE("live");

        companion object {
            fun fromType(type :String) : Type {
                values().forEach {
                    if(it.type == type) return it
                }
                return UNKNOWN
            }
        }
    }

    /**
     * The code for LIVE is "broadcasting", so fromLabel("live") returns UNKNOWN. The ordinal order
     * here is the wire format for the label lists in the parcel.
     */
    enum class Label(val label: String) {
        @SerializedName("")
        UNKNOWN(""),

        @SerializedName("vip")
        VIP("vip"),

        @SerializedName("new_arrival")
        NEW_ARRIVAL("new_arrival"),

        @SerializedName("dual_subtitle")
        DUAL_SUBTITLE("dual_subtitle"),

        @SerializedName("expire_soon")
        EXPIRE_SOON("expire_soon"),

        @SerializedName("partial_episodes_free")
        PARTIAL_EPISODES_FREE("partial_episodes_free"),

        @SerializedName("coming_soon")
        COMING_SOON("coming_soon"),

        @SerializedName("broadcasting")
        LIVE("broadcasting");

        companion object {
            fun fromLabel(label : String) : Label {
                values().forEach {
                    if(it.label == label) return it
                }
                return UNKNOWN
            }
        }
    }

    /**
     * fromCountry does the same exact, case-sensitive match, so "Korea" gives UNKNOWN and only
     * "korea" gives KOREA.
     */
    enum class Country(val country: String) {
        @SerializedName("")
        UNKNOWN(""),

        @SerializedName("korea")
        KOREA("korea"),

        @SerializedName("japan")
        JAPAN("japan"),

        @SerializedName("taiwan")
        TAIWAN("taiwan"),

        @SerializedName("china")
        CHINA("china"),

        @SerializedName("hongkong")
        HONG_KONG("hongkong");

        companion object {
            fun fromCountry(country : String) : Country {
                values().forEach {
                    if(it.country == country) return it
                }
                return UNKNOWN
            }
        }
    }

    /**
     * Fields start at their declared defaults and parseDetail then overwrites them. Because
     * parseDetail is open, a subclass override is called from here, before that subclass's own
     * property initializers have run.
     */
    constructor(jObj: JSONObject) : this() {
        parseDetail(jObj)
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. The !! calls throw if a string
     * or list in the parcel is null, and the strings are interned.
     */
    protected constructor(input: Parcel) : this() {
        id = input.readString()!!.intern()
        name = input.readString()!!.intern()
        summary = input.readString()!!.intern()
        cover = input.readString()!!.intern()
        titleCountry = input.readString()!!.intern();
        // The country is lowercased with the default locale again, matching what parseDetail does.
        titleCountry = titleCountry.lowercase(Locale.getDefault());
        latestUpdateInfo = input.readString()!!.intern()
        isEnd = input.readByte().toInt() != 0
        val temp = input.readInt()
        // writeToParcel always writes a real ordinal, and UNKNOWN is ordinal 0, so it comes back
        // through values()[0]. For example, EXPIRED is written as 3 and read back as values()[3].
        status = if (temp == -1) Status.UNKNOWN else Status.values()[temp]
        totalSerialsCount = input.readInt()
        userRating = input.readDouble()
        filmDuration = input.readDouble()
        val temp2 = input.readInt()
        type = if (temp2 == -1) Type.UNKNOWN else Type.values()[temp2]
        // The review must be present in the parcel, because a null would fail the !! check.
        review = input.readParcelable<Review>(Review::class.java.classLoader)!!

        // Each label list arrives as its ordinals. [1, 3] becomes VIP then EXPIRE_SOON, and an
        // index outside Label.values() throws.
        val temp3 = ArrayList<Int>()
        input.readList(temp3, Int::class.java.classLoader)
        temp3.forEach {
            contentLabels.add(Label.values()[it])
        }

        val temp4 = ArrayList<Int>()
        input.readList(temp4, Int::class.java.classLoader)
        temp4.forEach {
            contentLabelsForExpired.add(Label.values()[it])
        }

        val temp5 = ArrayList<Int>()
        input.readList(temp5, Int::class.java.classLoader)
        temp5.forEach {
            contentLabelsForFreeTrail.add(Label.values()[it])
        }

        stills = input.createStringArrayList()!!
        upcomingMessage = input.readString()!!
        upcomingTags = input.createStringArrayList()!!
        upcomingNotificationMessage = input.readString()!!
        releaseDate = input.readLong()
        releaseInfo = input.readString()!!
        hasChildLock = input.readByte().toInt() != 0
        // liveInfo has no !!, so a null written by writeToParcel reads back as null.
        liveInfo = input.readParcelable(LiveInfo::class.java.classLoader)
    }

    // 單純把其他的title 複製到這個title
    fun copyFrom(title: TitleCompact) {
        // Plain reference assignment: the review, the label lists, stills and upcomingTags end up
        // shared with the source title, so a later change to one list shows up in both.
        this.id = title.id
        this.name = title.name
        this.summary = title.summary
        this.cover = title.cover
        this.titleCountry = title.titleCountry
        this.latestUpdateInfo = title.latestUpdateInfo
        this.isEnd = title.isEnd
        this.totalSerialsCount = title.totalSerialsCount
        this.userRating = title.userRating
        this.filmDuration = title.filmDuration
        this.type = title.type
        this.review = title.review
        this.contentLabels = title.contentLabels
        this.contentLabelsForExpired = title.contentLabelsForExpired
        this.contentLabelsForFreeTrail = title.contentLabelsForFreeTrail
        this.stills = title.stills
        this.upcomingMessage = title.upcomingMessage
        this.upcomingTags = title.upcomingTags
        this.upcomingNotificationMessage = title.upcomingNotificationMessage
        this.releaseDate = title.releaseDate
        this.status = title.status
        this.releaseInfo = title.releaseInfo
        this.hasChildLock = title.hasChildLock
        this.liveInfo = title.liveInfo
    }

    @SerializedName("id")
    var id: String = ""

    @SerializedName("name")
    var name: String = ""

    @SerializedName("summary")
    var summary: String = ""

    @SerializedName("cover")
    var cover: String = ""

    /**
     * There is no Gson name here. The JSON path fills this from "country" and lowercases it.
     */
    var titleCountry: String = ""

    @SerializedName("latest_update_info")
    var latestUpdateInfo: String = ""

    @SerializedName("status")
    var status = Status.UNKNOWN

    /**
     * In the parcel path this can stay -1, but parseDetail uses optInt without a fallback, so a
     * missing "total_series_count" becomes 0 rather than -1.
     */
    @SerializedName("total_series_count")
    var totalSerialsCount: Int = -1

    @SerializedName("user_rating")
    var userRating: Double = -1.0

    @SerializedName("film_duration")
    var filmDuration: Double = -1.0

    @SerializedName("title_type")
    var type = Type.UNKNOWN

    @SerializedName("review")
    var review : Review = Review()

    @SerializedName("content_labels")
    var contentLabels : ArrayList<Label> = ArrayList()

    @SerializedName("content_labels_for_expired_user")
    var contentLabelsForExpired : ArrayList<Label> = ArrayList()

    @SerializedName("content_labels_for_freetrial_user")
    var contentLabelsForFreeTrail : ArrayList<Label> = ArrayList()

    @SerializedName("stills")
    var stills : ArrayList<String> = ArrayList()

    @SerializedName("upcoming_message")
    var upcomingMessage: String = ""

    @SerializedName("upcoming_tags")
    var upcomingTags : ArrayList<String> = ArrayList()

    @SerializedName("upcoming_notification_message")
    var upcomingNotificationMessage: String = ""

    /**
     * Milliseconds after JSON parsing, and -1 when the key is absent.
     */
    @SerializedName("release_date")
    var releaseDate: Long = -1

    @SerializedName("release_info")
    var releaseInfo: String = ""

    @SerializedName("is_ending")
    var isEnd : Boolean = false

    @SerializedName("child_lock")
    var hasChildLock = false

    @SerializedName("live_info")
    var liveInfo : LiveInfo? = null

    val isLiveContent get() = type == Type.LIVE
    /**
     * A non-null liveInfo decides through its isStreaming flag. Without it, a LIVE title counts as
     * streaming when its status is VALID and it has not ended. For example, LIVE, VALID and isEnd
     * false gives true.
     */
    val isLiveStreaming get() = isLiveContent && (liveInfo?.isStreaming ?: (status == Status.VALID && !isEnd) )
    /**
     * Titles that are coming soon count as valid along with licensed ones.
     */
    val isValid get() = status == Status.VALID || status == Status.COMING_SOON

    /**
     * The JSON key "title" fills name. Arrays are appended to the existing lists and never
     * cleared, so a second call on the same object adds the stills and tags again. Missing arrays
     * leave the lists as they are.
     */
    protected open fun parseDetail(jObj: JSONObject) {
        id = JsonUtils.getString(jObj, "id")
        cover = JsonUtils.getString(jObj, "cover")
        titleCountry = JsonUtils.getString(jObj, "country")
        titleCountry = titleCountry.lowercase(Locale.getDefault());
        name = JsonUtils.getString(jObj, "title")
        summary = JsonUtils.getString(jObj, "summary")
        latestUpdateInfo = JsonUtils.getString(jObj, "latest_update_info")

        val reviewObj = jObj.optJSONObject("review")
        reviewObj?.let {
            review = Review(reviewObj)
        }

        // A value that is missing or not a number leaves the -1.0 "unset" marker.
        filmDuration = jObj.optDouble("film_duration", -1.0)
        userRating = jObj.optDouble("user_rating", -1.0)
        totalSerialsCount = jObj.optInt("total_series_count")

        jObj.optJSONArray("stills")?.let {
            val count = it.length()
            for (i in 0 until count) {
                stills.add(it.optString(i))
            }
        }

        val typeTemp = JsonUtils.getString(jObj, "title_type")
        type = Type.fromType(typeTemp)

        isEnd = jObj.optBoolean("is_ending", false)

        val statusTemp = jObj.optString("status","")
        status = Status.fromStatus(statusTemp)

        // Each label is added once. Several unrecognised strings all collapse into a single
        // UNKNOWN entry.
        jObj.optJSONArray("content_labels")?.let {
            val count = it.length()
            for (i in 0 until count) {
                val label = Label.fromLabel(it.optString(i))
                if(!contentLabels.contains(label)) {
                    contentLabels.add(label)
                }
            }
        }

        jObj.optJSONArray("content_labels_for_expired_user")?.let {
            val count = it.length()
            for (i in 0 until count) {
                val label = Label.fromLabel(it.optString(i))
                if(!contentLabelsForExpired.contains(label)) {
                    contentLabelsForExpired.add(label)
                }
            }
        }

        jObj.optJSONArray("content_labels_for_freetrial_user")?.let {
            val count = it.length()
            for (i in 0 until count) {
                val label = Label.fromLabel(it.optString(i))
                if(!contentLabelsForFreeTrail.contains(label)) {
                    contentLabelsForFreeTrail.add(label)
                }
            }
        }

        // The has() checks keep the current value when a key is absent. The notification message
        // below has no such check and is reset to "" instead.
        if (jObj.has("upcoming_message")) {
            upcomingMessage = jObj.optString("upcoming_message", "")
        }

        jObj.optJSONArray("upcoming_tags")?.let {
            for (index in 0 until it.length()) {
                val tag = it.optString(index, "")
                // Empty or non-string tags are dropped.
                if (tag.isNotEmpty())
                    upcomingTags.add(tag)
            }
        }

        upcomingNotificationMessage = jObj.optString("upcoming_notification_message", "")

        if (jObj.has("release_date")) {
            // The server sends seconds and the value is stored in milliseconds. For example,
            // 1700000000 becomes 1700000000000. A non-numeric value gives -1 × 1000 = -1000.
            releaseDate = jObj.optLong("release_date", -1) * 1000
        }

        if(jObj.has("release_info")) {
            releaseInfo = jObj.optString("release_info", "")
        }

        if(jObj.has("child_lock")) {
            hasChildLock = jObj.optBoolean("child_lock", false)
        }

        jObj.optJSONObject("live_info")?.let {
            liveInfo = LiveInfo(it)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the Parcel constructor one to one. Adding a field means adding it
     * at the same position in both.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(summary)
        dest.writeString(cover)
        dest.writeString(titleCountry)
        dest.writeString(latestUpdateInfo)
        dest.writeByte((if (isEnd) 1 else 0).toByte())
        dest.writeInt(status.ordinal)
        dest.writeInt(totalSerialsCount)
        dest.writeDouble(userRating)
        dest.writeDouble(filmDuration)
        dest.writeInt(type.ordinal)
        dest.writeParcelable(review, flags)

        // Labels are written as ordinal integers because the enum itself is not placed in the
        // list.
        val temp1 = ArrayList<Int>()
        contentLabels.forEach {
            temp1.add(it.ordinal)
        }
        dest.writeList(temp1)

        val temp2 = ArrayList<Int>()
        contentLabelsForExpired.forEach {
            temp2.add(it.ordinal)
        }
        dest.writeList(temp2)

        val temp3 = ArrayList<Int>()
        contentLabelsForFreeTrail.forEach {
            temp3.add(it.ordinal)
        }
        dest.writeList(temp3)

        dest.writeStringList(stills)
        dest.writeString(upcomingMessage)
        dest.writeStringList(upcomingTags)
        dest.writeString(upcomingNotificationMessage)
        dest.writeLong(releaseDate)
        dest.writeString(releaseInfo)
        dest.writeByte((if (hasChildLock) 1 else 0).toByte())
        // A null liveInfo is allowed here and is read back as null.
        dest.writeParcelable(liveInfo, flags)
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the review, the live info and every
     * list with the original.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): TitleCompact {
        return super.clone() as TitleCompact
    }

    /**
     * Android looks up the creator through the static CREATOR field, which is why the companion
     * carries that name.
     */
    companion object CREATOR : Parcelable.Creator<TitleCompact> {
        override fun createFromParcel(parcel: Parcel): TitleCompact {
            return TitleCompact(parcel)
        }

        override fun newArray(size: Int): Array<TitleCompact?> {
            return arrayOfNulls(size)
        }
    }
}
