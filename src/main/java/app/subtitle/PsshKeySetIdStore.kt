/*
 * Stores Widevine key set ids keyed by PSSH data after normalizing that key: both lookup and save
 * pass the bytes through decodePssh before calling the parent. As a result, data carrying a "pssh"
 * type tag and the same bytes after its first 32 are stored and found under the same entry. The
 * bytes are Base64-encoded and then decoded back before the check.
 */
package app.subtitle

import android.content.Context
import android.util.Base64
import com.google.android.exoplayer2.drm.WidevineKeySetIdsUtils

class PsshKeySetIdStore(private val context: Context) : WidevineKeySetIdsUtils(context) {

  override fun getKeySetId(pssh: ByteArray): ByteArray {
    val psshNew = decodePssh(Base64.encodeToString(pssh, Base64.DEFAULT))
    return super.getKeySetId(psshNew)
  }

  override fun saveKeySetId(pssh: ByteArray, keySetId: ByteArray) {
    val psshStr = Base64.encodeToString(pssh, Base64.DEFAULT)
    val psshNew = decodePssh(psshStr)
    return super.saveKeySetId(psshNew, keySetId)
  }

  // Strips the 32-byte box header when the data is a full "pssh" box.
  private fun decodePssh(pssh: String): ByteArray {
    var psshBytes = Base64.decode(pssh, Base64.DEFAULT)
    // Bytes 4..7 are compared with "pssh"; data shorter than 8 bytes or with any other value there
    // is returned unchanged.
    if (psshBytes.size < 8 || psshBytes[4] != 'p'.code.toByte() || psshBytes[5] != 's'.code.toByte() || psshBytes[6] != 's'.code.toByte() || psshBytes[7] != 'h'.code.toByte()) {
      return psshBytes
    }
    else
      return psshBytes.copyOfRange(32, psshBytes.size)
  }
}
