/*
 * Reads an Android system property by reflectively calling the static
 * SystemProperties.get(String). An IllegalArgumentException is rethrown to the caller, and any
 * other failure yields an empty string.
 */
package app.util

import android.content.Context

/**
 * This class read system property value from Android OS.
 */
object SystemPropertyReader {
    @Throws(IllegalArgumentException::class)
    fun readProperty(context: Context, key: String): String {
        var result = ""
        try {
            val cz = context.classLoader.loadClass("android.os.SystemProperties")
            val getMethod = cz.getMethod("get", String::class.java)
            result = getMethod.invoke(cz, key) as String
        } catch (e: IllegalArgumentException) {
            throw e
        } catch (e: Exception) {
            result = ""
        }
        return result
    }
}
