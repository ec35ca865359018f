package startup

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/**
 * App's startup past the Flutter engine runs only in the app's main process.
 */
object StartupGuard {

    /**
     * True in a process other than the main one (its name differs from the package name).
     */
    @JvmStatic
    fun isSkipped(context: Context): Boolean {
        val pid = Process.myPid()
        val processName = context.getSystemService(ActivityManager::class.java)
            ?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
        return processName != null && processName != context.packageName
    }
}
