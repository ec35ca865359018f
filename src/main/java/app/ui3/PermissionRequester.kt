/*
 * Asks the activity for only those listed permissions that are not yet granted, and runs the
 * granted action at once when none are missing.
 */
package app.ui3

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionRequester(private val activity: Activity, private val permissions: ArrayList<String>, private val requestCode: Int) {

    fun requestPermissions(grantedAction: () -> Unit) {
        val permissionsNotGranted = ArrayList<String>()
        permissions.forEach {
            if (ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(it)
            }
        }
        if (permissionsNotGranted.isEmpty()) {
            grantedAction()
        }
        else {
            // The action is not run on this path; the outcome arrives through the activity's
            // permission result callback with this requestCode.
            ActivityCompat.requestPermissions(activity, permissionsNotGranted.toTypedArray(), requestCode)
        }
    }
}
