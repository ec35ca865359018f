/*
 * Holds a subscription's payment and next-order details, filled from server JSON by parseFromJson,
 * written back by toJson, and passed between Android components as a Parcelable. Both date fields
 * are kept in milliseconds while the JSON form carries them divided by 1000, so parsing multiplies
 * and toJson divides. The Parcel path writes and reads the eleven fields in one fixed order. The
 * status travels as its string value and is turned back into an enum through fromStatus.
 */
package com.belvodex.kktv.sharelibrary.library.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

data class PaymentInfo(
    var S2SKeyword: String = "",
    var S2SText: String = "",
    var S2SURL: String = "",
    var S2Status: Status = Status.UNKNOWN,
    var nextOrderDate: Long = 0 /*ms*/,
    var nextOrderPrice: Int = 0,
    var orderID: String = "",
    var previousOrderName: String = "",
    var productItemName: String = "",
    var type: String = "",
    var familyExpiredAt: Long = 0
) : Parcelable {

    enum class Status(val value: String) {
        UNKNOWN(""),
        GRACE_PERIOD("GracePeriod"),
        CANCELED("Canceled");

        companion object {
            /**
             * Exact, case-sensitive match on the string value; an empty or unknown string, such as
             * "gracePeriod", yields UNKNOWN.
             */
            fun fromStatus(status: String): Status {
                for (value in Status.values()) {
                    if (value.value == status) {
                        return value
                    }
                }
                return UNKNOWN
            }
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes; a null string becomes empty.
     */
    constructor(source: Parcel) : this(
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        Status.fromStatus(source.readString() ?: ""),
        source.readLong(),
        source.readInt(),
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        source.readLong()
    )

    /**
     * Overwrites every field in place: a missing key or a null object resets that field to its
     * default rather than keeping the old value.
     */
    fun parseFromJson(`object`: JSONObject?) {
        // Example: 1700000000 in JSON becomes 1700000000000 ms here.
        this.nextOrderDate = (`object`?.optLong("nextOrderDate", 0) ?: 0) * 1000L
        this.nextOrderPrice = `object`?.optInt("nextOrderPrice", 0) ?: 0
        this.type = `object`?.optString("type", "") ?: ""
        this.previousOrderName = `object`?.optString("previousOrderName", "") ?: ""
        this.orderID = `object`?.optString("orderID", "") ?: ""
        this.S2SText = `object`?.optString("S2SText", "") ?: ""
        this.S2SKeyword = `object`?.optString("S2SKeyword", "") ?: ""
        this.S2SURL = `object`?.optString("S2SURL", "") ?: ""
        this.S2Status = Status.fromStatus(`object`?.optString("S2Status", "") ?: "")
        this.productItemName = `object`?.optString("productItemName", "") ?: ""
        this.familyExpiredAt = (`object`?.optLong("familyExpiredAt", 0) ?: 0) * 1000L
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            // Integer division drops sub-second parts, so 1700000000999 ms is written as
            // 1700000000.
            put("nextOrderDate", nextOrderDate / 1000L)
            put("nextOrderPrice", nextOrderPrice)
            put("type", type)
            put("previousOrderName", previousOrderName)
            put("orderID", orderID)
            put("S2SText", S2SText)
            put("S2SKeyword", S2SKeyword)
            put("S2SURL", S2SURL)
            put("S2Status", S2Status.value)
            put("productItemName", productItemName)
            put("familyExpiredAt", familyExpiredAt / 1000L)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(S2SKeyword)
        dest.writeString(S2SText)
        dest.writeString(S2SURL)
        // Status is written as its string and restored through fromStatus, so UNKNOWN round-trips
        // as an empty string.
        dest.writeString(S2Status.value)
        dest.writeLong(nextOrderDate)
        dest.writeInt(nextOrderPrice)
        dest.writeString(orderID)
        dest.writeString(previousOrderName)
        dest.writeString(productItemName)
        dest.writeString(type)
        dest.writeLong(familyExpiredAt)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PaymentInfo> = object : Parcelable.Creator<PaymentInfo> {
            override fun createFromParcel(source: Parcel): PaymentInfo {
                return PaymentInfo(source)
            }

            override fun newArray(size: Int): Array<PaymentInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
