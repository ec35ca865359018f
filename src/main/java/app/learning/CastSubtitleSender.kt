/*
 * Sends subtitle settings to a Cast receiver as JSON over a custom message channel. On
 * construction it registers a receive callback on the session under the callback's namespace. Each
 * setSubtitleOptions call updates the shared CastMessageData in place, then serializes the whole
 * object and sends it on that same namespace. With a null session, both registration and sending
 * are skipped.
 */
package app.learning

import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastSession
import com.google.gson.Gson
import com.belvodex.kktv.sharelibrary.library.model.cast.CastMessageData
import java.io.IOException

class CastSubtitleSender(
  private val session: CastSession?,
  private var messageData: CastMessageData
) {

  private val callback: CastMessageCallback = CastMessageCallback()

  init {
    try {
      session?.setMessageReceivedCallbacks(callback.getNamespace(), callback)
    } catch (e: IOException) {
      // ignored
    }
  }

  private fun sendMessage() {
    val message = Gson().toJson(messageData)
    try {
      session?.sendMessage(callback.getNamespace(), message)
    } catch (e: Exception) {
      // ignored
    }
  }

  /**
   * Each default is the field's current value, so passing only one argument leaves the other
   * setting as it is; the full object is sent either way.
   */
  fun setSubtitleOptions(
    secondLang: String = messageData.secondSubtitle,
    enableBackground: Boolean = messageData.isEnableSubtitleBackground
  ) {
    messageData.secondSubtitle = secondLang
    messageData.isEnableSubtitleBackground = enableBackground
    sendMessage()
  }

  class CastMessageCallback : Cast.MessageReceivedCallback {
    private val namespace: String = "urn:x-cast:com.belvodex.kktv.cast.namespace"

    override fun onMessageReceived(
      castDevice: CastDevice,
      senderId: String,
      message: String
    ) {
    }

    fun getNamespace(): String {
      return namespace
    }
  }
}
