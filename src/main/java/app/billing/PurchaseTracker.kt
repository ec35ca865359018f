package app.billing

import android.content.Context
import com.android.billingclient.api.Purchase
import settings.PreferencesBase

/**
 * The purchase a user made that the server has not verified yet, kept per user id until it is.
 */
class PurchaseTracker(context: Context, userId: String?) : PreferencesBase(context, "PendingPurchase") {
    private val jsonKey = "${userId}_json"
    private val signatureKey = "${userId}_signature"

    fun getPendingPurchase(): Purchase? {
        val json = preferences.getString(jsonKey, null) ?: return null
        return Purchase(json, preferences.getString(signatureKey, "") ?: "")
    }

    fun savePendingPurchase(purchase: Purchase) {
        preferences.edit().putString(jsonKey, purchase.originalJson).putString(signatureKey, purchase.signature).apply()
    }

    fun clearPendingPurchase() {
        preferences.edit().remove(jsonKey).remove(signatureKey).apply()
    }
}
