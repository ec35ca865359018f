/*
 * Supplies a device identifier from one shared instance, preferring the Android ID, then the
 * advertising ID fetched in the background, then a UUID kept in private preferences. Construction
 * starts an IO coroutine that loads the advertising info, so until it finishes the advertising
 * step is skipped. Callers call init once with a context; getInstance returns null before that.
 */
package app.util

import android.content.Context
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.UUID

/**
 * To get deviceId (Android Id, AdvertisingId or a stored UUID)
 */
class DeviceIdProvider private constructor(val context: Context) {
    private var advertisingInfo: AdvertisingIdClient.Info? = null

    private var cachedAdvertisingId: String? = null

    init {
        // Any failure while fetching is only printed, which leaves both advertising fields null.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            try {
                setAdvertisingInfo(AdvertisingIdClient.getAdvertisingIdInfo(context))
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    val androidId: String?
        get() = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    fun setAdvertisingInfo(advertisingInfo: AdvertisingIdClient.Info?) {
        this.advertisingInfo = advertisingInfo
        cachedAdvertisingId = advertisingInfo?.id
    }

    val deviceId: String
        get() = androidId ?: cachedAdvertisingId ?: loadOrCreateUuid()

    fun loadOrCreateUuid(): String = context.getSharedPreferences("UUID", Context.MODE_PRIVATE).let {
        // A missing entry defaults to empty, which triggers generation; the new UUID is written
        // asynchronously with apply, so later calls reuse it.
        var uuid = it.getString("uuid", "")!!
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString()
            it.edit().putString("uuid", uuid).apply()
        }
        uuid
    }

    companion object {
        /**
         * Volatile, so an instance set on one thread is visible to readers on other threads.
         */
        @Volatile
        private var instance: DeviceIdProvider? = null

        fun getInstance(): DeviceIdProvider? = instance

        fun setInstance(deviceIdProvider: DeviceIdProvider?) {
            instance = deviceIdProvider
        }

        fun init(context: Context) {
            if (getInstance() == null) {
                setInstance(DeviceIdProvider(context))
            }
        }
    }
}
