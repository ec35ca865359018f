package com.belvodex.kktv.sharelibrary.library.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.json.JSONObject
import app.util.JsonUtils

/**
 * Parcelable snapshot of a live stream's streaming flag and its scheduled start and end values,
 * built from JSON, from a Parcel, or empty with false and zeros.
 */
class LiveInfo : Parcelable, Cloneable {
    @SerializedName("is_streaming")
    var isStreaming: Boolean = false
    @SerializedName("scheduled_start")
    var scheduledStartAt: Int = 0
    @SerializedName("scheduled_end")
    var scheduledEndAt: Int = 0

    constructor(`object`: JSONObject?) {
        this.isStreaming = JsonUtils.getBoolean(`object`, "is_streaming", false)
        // A null object or a missing key leaves zero.
        this.scheduledStartAt = `object`?.optInt("scheduled_start", 0) ?: 0
        this.scheduledEndAt = `object`?.optInt("scheduled_end", 0) ?: 0
    }

    /**
     * Field order here must match the private Parcel constructor; the flag goes as one byte, 1 for
     * true.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte((if (isStreaming) 1 else 0).toByte())
        dest.writeInt(scheduledStartAt)
        dest.writeInt(scheduledEndAt)
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): LiveInfo {
        // All three fields are primitives, so the field-by-field copy is independent of the
        // original.
        return super.clone() as LiveInfo
    }

    override fun describeContents(): Int {
        return 0
    }

    private constructor(parcel: Parcel) {
        isStreaming = parcel.readByte().toInt() == 1
        scheduledStartAt = parcel.readInt()
        scheduledEndAt = parcel.readInt()
    }

    constructor() {

    }

    /**
     * Naming the companion CREATOR exposes the static field that Parcel lookup needs.
     */
    companion object CREATOR : Parcelable.Creator<LiveInfo> {
        override fun createFromParcel(parcel: Parcel): LiveInfo {
            return LiveInfo(parcel)
        }

        override fun newArray(size: Int): Array<LiveInfo?> {
            return arrayOfNulls(size)
        }
    }

}
