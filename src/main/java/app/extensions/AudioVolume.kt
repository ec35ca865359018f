/*
 * Reads and sets the music-stream volume through the system AudioManager, and exposes an
 * activity's lifecycle.
 */
package app.extensions

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

fun Activity.getMaxVolume(): Int {
    return (getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        .getStreamMaxVolume(AudioManager.STREAM_MUSIC)
}

fun Activity.getVolume(): Int {
    return (getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        .getStreamVolume(AudioManager.STREAM_MUSIC)
}

/**
 * Flags 0 asks for no volume UI or sound with the change.
 */
fun Activity.setVolume(value: Int) {
    (getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        .setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)
}

/**
 * Throws ClassCastException unless the activity implements LifecycleOwner.
 */
fun Activity.getActivityLifecycle(): Lifecycle = (this as LifecycleOwner).lifecycle
