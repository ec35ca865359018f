/*
 * Describes a purchasable package as a Parcelable data class, so it can travel in Intents or
 * Bundles and be compared by value. Its fields are price, payment type, duration, display texts
 * and an auto-renew flag. writeToParcel and the Parcel constructor must handle the ten fields in
 * the same order.
 */
package com.belvodex.kktv.sharelibrary.library.model

import android.os.Parcel
import android.os.Parcelable

data class Product(
        var autoRenew: Boolean = false,
        var buttonText: String = "",
        var description: String = "",
        var duration: String = "",
        var id: String = "",
        var label: String = "",
        var name: String = "",
        var paymentType: String = "",
        var price: Int = 0,
        var title: String = ""
) : Parcelable {

    /** The Play product id of the package: its first product's name. */
    val productId: String
        get() = name

    /** An auto-renewing package is a Play subscription; the others are one-time (in-app) products. */
    val isSubscription: Boolean
        get() = autoRenew

    /**
     * autoRenew is true only when the stored int is exactly 1, and any string read back as null
     * becomes an empty one. The result is a value that passes the non-null property types.
     */
    constructor(source: Parcel) : this(
            1 == source.readInt(),
            source.readString() ?: "",
            source.readString() ?: "",
            source.readString() ?: "",
            source.readString() ?: "",
            source.readString() ?: "",
            source.readString() ?: "",
            source.readString() ?: "",
            source.readInt(),
            source.readString() ?: ""
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The boolean is written as 1 or 0 because the reading side compares the int with 1. Any
        // field added or moved here must be mirrored in the Parcel constructor, or every later
        // field is read from the wrong slot.
        dest.writeInt(if (autoRenew) 1 else 0)
        dest.writeString(buttonText)
        dest.writeString(description)
        dest.writeString(duration)
        dest.writeString(id)
        dest.writeString(label)
        dest.writeString(name)
        dest.writeString(paymentType)
        dest.writeInt(price)
        dest.writeString(title)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Product> = object : Parcelable.Creator<Product> {
            override fun createFromParcel(source: Parcel): Product {
                return Product(source)
            }

            override fun newArray(size: Int): Array<Product?> {
                return arrayOfNulls(size)
            }
        }
    }
}
