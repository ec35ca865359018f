/*
 * Maps user properties and deferred events onto Firebase Analytics, renaming keys with
 * sanitizeName and turning list values into strings with toFirebaseValue. Each user property is
 * sent as a string. Events are built into a Bundle of typed values and logged only if that Bundle
 * ends up non-empty. Null values are skipped in both paths, and increments are ignored.
 */
package app.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import app.util.Logger

class FirebaseTracker(context: Context) : DeferredTracker() {
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    override fun setUserId(id: String?, alias: String?) {
        firebaseAnalytics.setUserId(id)
    }

    override fun setUserProperties(map: LinkedHashMap<String, Any?>) {
        for (item in map) {
            // Because nulls are skipped, a key mapped to null never clears a property already set
            // in Firebase.
            if (item.value != null) {
                val name = item.key.sanitizeName()
                val value = item.value!!.toFirebaseValue().toString()
                firebaseAnalytics.setUserProperty(item.key.sanitizeName(), value)
                Logger.debug("Firebase tracking user properties:" + name + " with " + value);
            }
        }
    }

    override fun incrementUserProperty(name: String?, count: Int) {}

    override fun sendEvent(name: String, map: LinkedHashMap<String, Any?>) {
        // These two names are dropped even when armed, and they still use up the arm, since
        // DeferredTracker clears the flag after sendEvent returns.
        if (name == "Player Began" || name == "Video Playing Started")
            return

        // The match is case-sensitive: a name such as "Video Play Paused" keeps only keys starting
        // with title, episode or video, while other events keep every non-null key.
        val full = name.contains("Play")
        val bundle = Bundle()
        for (item in map) {
            if (item.value == null) {
                continue
            }
            if (full) {
                if (item.key.matches(Regex("(^title.*)|(^episode.*)|(^video.*)"))) {
                    val itemKey = item.key.sanitizeName()
                    // Only String, Int, Long, Float and Double values reach the Bundle. Booleans
                    // and other types are skipped without notice, and empty strings are left out.
                    when (val value = item.value!!.toFirebaseValue()) {
                        is String -> if (value.isNotEmpty()) bundle.putString(itemKey, value)
                        is Int -> bundle.putInt(itemKey, value)
                        is Long -> bundle.putLong(itemKey, value)
                        is Float -> bundle.putFloat(itemKey, value)
                        is Double -> bundle.putDouble(itemKey, value)
                    }
                }
            } else {
                val itemKey = item.key.sanitizeName()
                when (val value = item.value!!.toFirebaseValue()) {
                    is String -> if (value.isNotEmpty()) bundle.putString(itemKey, value)
                    is Int -> bundle.putInt(itemKey, value)
                    is Long -> bundle.putLong(itemKey, value)
                    is Float -> bundle.putFloat(itemKey, value)
                    is Double -> bundle.putDouble(itemKey, value)
                }
            }
        }

        // If filtering removed every value, nothing is logged, e.g. a "Play" event whose map holds
        // only a "userId" key.
        if (!bundle.isEmpty) {
            firebaseAnalytics.logEvent(name.sanitizeName(), bundle)
        }
        Logger.debug("Firebase tracking event:$name with $bundle}")
    }

    /**
     * e.g. "user's plan type" becomes "users_plan_type"; only the one exact key gets a fixed short
     * name.
     */
    private fun String.sanitizeName() = when (this) {
        "account current membership" -> {
            "account_membership"
        }
        else -> {
            // Replace each space with an underscore and drop apostrophes
            this.replace(" ", "_").replace("'", "")
        }
    }

    /**
     * e.g. listOf("a", "b") becomes "[a, b]", and every other value is returned as is.
     */
    private fun Any.toFirebaseValue(): Any {
        return when (this) {
            // Lists are flattened into a single string
            is List<*> -> this.joinToString(", ", "[", "]")
            else -> this
        }
    }
}
