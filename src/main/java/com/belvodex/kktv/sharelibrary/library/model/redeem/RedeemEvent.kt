/*
 * Holds one redeemable event as Gson maps it from JSON through the exposed serialized names, and
 * carries it between Android components as a Parcel. The Parcel constructor must read the seven
 * fields in the same order that writeToParcel writes them: three strings, two longs, a string and
 * an int. If the order drifts, every field after the mismatch is read wrong.
 */
package com.belvodex.kktv.sharelibrary.library.model.redeem

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RedeemEvent(
  @Expose @SerializedName("event_id") var eventId: String?,
  @Expose @SerializedName("event_name") var eventName: String?,
  @Expose @SerializedName("summary") var eventSummary: String?,
  @Expose @SerializedName("start_time") var eventStartTime: Long,
  @Expose @SerializedName("end_time") var eventEndTime: Long,
  @Expose @SerializedName("redeem_code") var redeemCode: String?,
  @Expose @SerializedName("is_redeem") var isRedeemed: Boolean
) : Parcelable {
  /**
   * Reads the fields back in write order, and any nonzero int becomes true.
   */
  constructor(source: Parcel) : this(
      source.readString(),
      source.readString(),
      source.readString(),
      source.readLong(),
      source.readLong(),
      source.readString(),
      source.readInt() != 0
  )

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(eventId)
    dest.writeString(eventName)
    dest.writeString(eventSummary)
    dest.writeLong(eventStartTime)
    dest.writeLong(eventEndTime)
    dest.writeString(redeemCode)
    // The flag is written as 1 or 0, which the != 0 test in the Parcel constructor turns back into
    // the boolean.
    dest.writeInt(if (isRedeemed) 1 else 0)
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * Naming the companion CREATOR gives the class the static field that Android looks up to rebuild
   * instances; newArray returns an array filled with nulls.
   */
  companion object CREATOR : Parcelable.Creator<RedeemEvent> {
    override fun createFromParcel(source: Parcel): RedeemEvent {
      return RedeemEvent(source)
    }

    override fun newArray(size: Int): Array<RedeemEvent?> {
      return arrayOfNulls(size)
    }
  }
}
