/*
 * Holds a vendor's event, with its id, name and start and end times, as Gson reads it from JSON
 * and as it passes between Android components in a Parcel. The Parcel constructor reads three
 * strings and then two longs in exactly the order that writeToParcel writes them.
 */
package com.belvodex.kktv.sharelibrary.library.model.redeem

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VendorEvent(
  @Expose @SerializedName("vendor") var vendor: String?,
  @Expose @SerializedName("event_id") var eventId: String?,
  @Expose @SerializedName("event_name") var eventName: String?,
  @Expose @SerializedName("start_time") var eventStartTime: Long,
  @Expose @SerializedName("end_time") var eventEndTime: Long
) : Parcelable {
  /**
   * A change to the field order here must also be made in writeToParcel.
   */
  constructor(source: Parcel) : this(
      source.readString(),
      source.readString(),
      source.readString(),
      source.readLong(),
      source.readLong()
  )

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(vendor)
    dest.writeString(eventId)
    dest.writeString(eventName)
    dest.writeLong(eventStartTime)
    dest.writeLong(eventEndTime)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<VendorEvent> {
    override fun createFromParcel(source: Parcel): VendorEvent {
      return VendorEvent(source)
    }

    override fun newArray(size: Int): Array<VendorEvent?> {
      return arrayOfNulls(size)
    }
  }
}
