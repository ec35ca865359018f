/*
 * Static helpers for Java callers that turn raw or gzip bytes into text, cancel tasks and
 * requests, hash strings to hex MD5, and read values from the platform, the package manager and
 * app resources. The methods share no state, and several return an empty string or zero instead of
 * throwing when input is null or a lookup fails.
 */
package app.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask
import api.HttpRequest
import app.base.BooleanResources
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.GZIPInputStream

object AppUtils {

    @JvmStatic
    fun bytesToString(bytes: ByteArray?, isCompressed: Boolean): String {
        var result = ""
        // Decoding errors are printed and swallowed, so a corrupt gzip body gives an empty string
        // rather than an exception.
        try {
            result = if (bytes !== null) {
                if (isCompressed) {
                    gunzip(bytes)
                } else {
                    // Uncompressed bytes use the platform default charset, while gunzip always
                    // reads UTF-8.
                    String(bytes)
                }
            } else {
                ""
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return result
    }

    @JvmStatic
    fun cancelTask(task: AsyncTask<*, *, *>?) {
        if (null != task) {
            task.cancel(true)
        }
    }

    @JvmStatic
    fun release(httpRequest: HttpRequest?) {
        if (httpRequest != null) {
            httpRequest.cancel()
        }
    }

    @JvmStatic
    fun gunzip(input: ByteArray): String {

        val byteArrayInputStream = ByteArrayInputStream(input)
        val gzipInputStream = GZIPInputStream(byteArrayInputStream, 1024)
        val inputStreamReader = InputStreamReader(gzipInputStream, "utf-8")
        val stringWriter = StringWriter()
        // Characters are copied in chunks of up to 1024 until read returns -1, which marks the end
        // of the stream.
        val buffer = CharArray(1024)
        var size: Int
        while (true) {
            size = inputStreamReader.read(buffer)
            if (size < 0) break
            stringWriter.write(buffer, 0, size)
        }
        val ret = stringWriter.toString()
        gzipInputStream.close()
        byteArrayInputStream.close()
        inputStreamReader.close()
        stringWriter.close()
        return ret
    }

    @JvmStatic
    fun md5(s: String?): String {

        var result = ""
        try {
            // Create MD5 Hash
            if (s === null) {
                return result
            }
            val digest = MessageDigest
                .getInstance("MD5")

            // Kotlin's toByteArray encodes as UTF-8, so the hash covers the UTF-8 bytes of the
            // string.
            digest.update(s.toByteArray())
            val messageDigest = digest.digest()

            // Create Hex String
            val bigInteger = BigInteger(1, messageDigest)
            // BigInteger drops leading zeros. A digest whose first byte is 0x0a gives 31 hex
            // digits, and the loop pads that back to 32.
            result = bigInteger.toString(16)
            while (result.length < 32) {
                result = "0$result"
            }
        } catch (e: NoSuchAlgorithmException) {
        }

        return result
    }

    @JvmStatic
    fun getNavigationBarHeight(context: Context): Int {
        var result = 0
        val resources = context.resources
        // Looks up the framework's navigation bar dimension by name. An id of 0 means the
        // dimension is absent, and the method then returns 0.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    @JvmStatic
    fun getAppVersionName(context: Context): String {
        var appVersion = ""
        try {
            val packageInfo = context.applicationContext.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName and a failed lookup both give an empty string.
            appVersion = packageInfo.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return appVersion
    }

    @JvmStatic
    fun readBooleanResource(context: Context): Boolean {
        val application = context.applicationContext
        return application.resources.getBoolean(BooleanResources.resId)
    }

    @JvmStatic
    fun runSafely(runnable: Runnable?) {
        if (runnable != null) {
            // Runs synchronously on the calling thread, and exceptions from run reach the caller.
            runnable.run()
        }
    }
}
