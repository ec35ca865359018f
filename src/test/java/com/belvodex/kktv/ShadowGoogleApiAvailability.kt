package com.belvodex.kktv

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's Google Play services: available when their package is installed on the host, missing otherwise. The
 * real check also verifies the package's signature against Google's own certificates, which no package on the host
 * carries. Needs instrumentedPackages = ["com.google.android.gms.common"] beside it in the test's @Config.
 */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    companion object {
        const val PLAY_SERVICES = "com.google.android.gms"
    }

    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = try {
        context.packageManager.getPackageInfo(PLAY_SERVICES, 0)
        ConnectionResult.SUCCESS
    } catch (e: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }
}
