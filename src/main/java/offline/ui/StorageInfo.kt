package offline.ui

import android.os.Environment
import android.os.StatFs

/**
 * Space on the device's storage: downloads go to the internal (data) storage.
 */
class StorageInfo {

    /**
     * Free bytes on the internal storage.
     */
    val availableBytes: Long
        get() = StatFs(Environment.getDataDirectory().path).availableBytes

    /**
     * Size of the internal storage, in bytes.
     */
    val internalStorage: Long
        get() = StatFs(Environment.getDataDirectory().path).totalBytes

    /**
     * Size of the external storage, in bytes.
     */
    val externalStorage: Long
        get() = StatFs(Environment.getExternalStorageDirectory().path).totalBytes
}
