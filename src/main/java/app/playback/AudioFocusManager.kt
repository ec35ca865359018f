/*
 * Requests and abandons audio focus for media playback, using the AudioFocusRequest API on Android
 * O and later and the deprecated stream-based calls before that. One shared change listener
 * reports focus gain as onFocusGained and every kind of loss as onFocusLost on the optional
 * FocusListener. requestFocus must run first: it sets the flag that abandonFocus checks and, on O
 * and later, stores the request that abandonFocus passes back.
 */
package app.playback

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi

class AudioFocusManager(context: Context, private val listener: FocusListener?) {
    interface FocusListener {
        fun onFocusGained()
        fun onFocusLost()
    }

    private var focusRequested = false

    private var focusRequest: AudioFocusRequest? = null

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Transient losses, including those that only allow ducking, are reported as a full loss;
     * other values, such as transient gains, are ignored.
     */
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { manager ->
        when (manager) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                listener?.onFocusGained()
            }
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                listener?.onFocusLost()
            }
        }
    }

    private fun requestLegacyFocus(): Int {
        @Suppress("DEPRECATION")
        return audioManager.requestAudioFocus(
            focusChangeListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun requestFocusApi26(): Int {
        val builder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)

        val attributesBuilder = AudioAttributes.Builder()
        attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA)
        attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
        builder.setAudioAttributes(attributesBuilder.build())

        // With this set, a ducking loss reaches the listener instead of the system lowering the
        // volume, so playback stops through onFocusLost.
        builder.setWillPauseWhenDucked(true)
        builder.setOnAudioFocusChangeListener(focusChangeListener)

        // The request is kept because abandonAudioFocusRequest must be given the same object.
        this.focusRequest = builder.build()
        return audioManager.requestAudioFocus(focusRequest!!)
    }

    fun abandonFocus() {
        if (!focusRequested) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let {
                audioManager.abandonAudioFocusRequest(it)
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusChangeListener)
        }
    }

    fun requestFocus() {
        val focusGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestFocusApi26()
        } else {
            requestLegacyFocus()
        }

        focusRequested = true
        // Only a granted result notifies the listener at once; any other result sends nothing
        // here.
        if (focusGranted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            listener?.onFocusGained()
        }
    }
}
