/*
 * Adds a suppressed exception through Throwable.addSuppressed when the SDK level allows it, and
 * otherwise defers to SuppressionHelper. The level is read once, by reflection, from
 * Build.VERSION.SDK_INT. A failed or non-positive read counts as new enough.
 */
package app.compat

import android.os.Build
import app.exception.SuppressionHelper

/**
 * Calls [Throwable.addSuppressed] directly only on API 19 and above. */
open class AddSuppressedCompat : SuppressionHelper() {

    private object BuildVersion {
        val sdkVersion = try {
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        } catch (ignore: Throwable) {
            null
        }.takeIf { it != null && it > 0 }
    }

    private fun isAtLeastSdk(level: Int): Boolean {
        return BuildVersion.sdkVersion == null || BuildVersion.sdkVersion >= level
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isAtLeastSdk(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }
}
