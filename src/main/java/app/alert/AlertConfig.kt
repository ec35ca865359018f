/*
 * Holds the settings for an alert: texts, flags, icon and layout resources, and three LaunchAction
 * callbacks, set by chaining setters that each return the same instance. Because it is Parcelable,
 * a config can travel in an Intent or Bundle. writeToParcel and the private Parcel constructor
 * must list the fields in the same order, since a parcel carries no field names.
 */
package app.alert

import android.os.Parcel
import android.os.Parcelable
import app.action.LaunchAction
import app.action.NoOpTarget

/**
 * The no-arg constructor gives the defaults below. All setters are private, so outside code
 * changes values only through the set methods or by unparceling.
 */
class AlertConfig() : Parcelable {

    var theme: Int = -1
        private set
    var title: String = ""
        private set
    var description: String = ""
        private set
    var cancelable: Boolean = true
        private set
    var cancelText: String = ""
        private set
    var confirmText: String = ""
        private set
    var layout: Int = 0
        private set
    var iconRes = 0
        private set
    /**
     * Each action defaults to a NoOpTarget instead of null, which keeps the parcel writes and
     * reads non-null.
     */
    var positiveAction: LaunchAction = NoOpTarget()
        private set
    var negativeAction: LaunchAction = NoOpTarget()
        private set
    var cancelAction: LaunchAction = NoOpTarget()
        private set
    var closeOnAction = true
        private set
    var closeOnBack = true
        private set

    /**
     * Reads in the exact order writeToParcel writes: four strings, cancelable, theme, three
     * actions, two flag bytes, layout, iconRes. Any mismatch shifts every later value. The !!
     * calls hold because every field is non-null, so no null is ever written.
     */
    private constructor(parcel: Parcel) : this() {
        title = parcel.readString()!!
        description = parcel.readString()!!
        confirmText = parcel.readString()!!
        cancelText = parcel.readString()!!
        // A boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        cancelable = parcel.readByte() != 0.toByte()
        theme = parcel.readInt()
        // The LaunchAction class loader lets the concrete action subclass be found while
        // unparceling.
        positiveAction = parcel.readParcelable<LaunchAction>(LaunchAction::class.java.classLoader)!!
        negativeAction = parcel.readParcelable<LaunchAction>(LaunchAction::class.java.classLoader)!!
        cancelAction = parcel.readParcelable<LaunchAction>(LaunchAction::class.java.classLoader)!!
        closeOnAction = parcel.readByte() != 0.toByte()
        closeOnBack = parcel.readByte() != 0.toByte()
        layout = parcel.readInt()
        iconRes = parcel.readInt()
    }

    fun setIconRes(value: Int): AlertConfig {
        iconRes = value
        return this
    }

    fun setTitle(textTitle: String): AlertConfig {
        title = textTitle
        return this
    }

    fun setDescription(textDescription: String): AlertConfig {
        description = textDescription
        return this
    }

    fun setConfirmText(textConfirm: String): AlertConfig {
        confirmText = textConfirm
        return this
    }

    fun setCancelText(textCancel: String): AlertConfig {
        cancelText = textCancel
        return this
    }

    fun setCancelable(value: Boolean): AlertConfig {
        cancelable = value
        return this
    }

    fun setPositiveAction(actionPositive: LaunchAction): AlertConfig {
        positiveAction = actionPositive
        return this
    }

    fun setNegativeAction(actionNegative: LaunchAction): AlertConfig {
        negativeAction = actionNegative
        return this
    }

    fun setCancelAction(actionCancel: LaunchAction): AlertConfig {
        cancelAction = actionCancel
        return this
    }

    fun setCloseOnBack(value: Boolean): AlertConfig {
        closeOnBack = value
        return this
    }

    fun setCloseOnAction(value: Boolean): AlertConfig {
        closeOnAction = value
        return this
    }

    /**
     * Adding a field means appending it here and in the Parcel constructor at the same position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(confirmText)
        dest.writeString(cancelText)
        dest.writeByte(if (cancelable) 1 else 0)
        dest.writeInt(theme)
        dest.writeParcelable(positiveAction, flags)
        dest.writeParcelable(negativeAction, flags)
        dest.writeParcelable(cancelAction, flags)
        dest.writeByte(if (closeOnAction) 1 else 0)
        dest.writeByte(if (closeOnBack) 1 else 0)
        dest.writeInt(layout)
        dest.writeInt(iconRes)
    }

    override fun describeContents(): Int = 0

    /**
     * It must be named CREATOR so Android's Parcelable machinery finds it as the static CREATOR
     * field.
     */
    companion object CREATOR : Parcelable.Creator<AlertConfig> {
        override fun createFromParcel(parcel: Parcel): AlertConfig = AlertConfig(parcel)

        override fun newArray(size: Int): Array<AlertConfig?> = arrayOfNulls(size)
    }
}
