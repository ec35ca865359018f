/*
 * Resolves a readable device model name. It starts from Build.MODEL and, for Sony-branded devices
 * on API 26 and later, replaces it with a value read from a system property (up to API 28) or from
 * a content provider query (API 29 and later).
 */
package app.util

import android.content.Context
import android.net.Uri
import android.os.Build

/**
 * To get the model name of the device.
 */
class DeviceModelProvider(ctx: Context) {

    private val context: Context = ctx

    fun getModelName(): String {
        val model = Build.MODEL
        val brand = Build.BRAND
        var deviceModel: String? = model
        // Sony devices expose their model name through a system property or a content provider
        if (brand.equals("sony", ignoreCase = true)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                deviceModel = when {
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.P -> SystemPropertyReader.readProperty(
                        context,
                        "ro.svp.modelname"
                    )
                    else -> {
                        val cursor = context.contentResolver.query(
                            Uri.parse("content://com.sony.dtv.modelvariation/info"),
                            arrayOf("value"),
                            "key = ?",
                            arrayOf("model_name"),
                            ""
                        )
                        // Only a non-null cursor with at least one row is read; otherwise the
                        // plain Build.MODEL is kept.
                        if (cursor?.count != null && cursor.count > 0) {
                            cursor.moveToFirst()
                            val value = cursor.getString(0)
                            cursor.close()
                            value
                        } else {
                            model
                        }
                    }
                }
            }
        }

        return when {
            // Any null or blank lookup result, such as the empty string the property reader
            // returns on failure, falls back to Build.MODEL.
            deviceModel.isNullOrBlank() -> model
            else -> deviceModel
        }
    }
}
