/*
 * Runs each incoming intent on the IntentService worker thread and passes it, possibly null,
 * straight to MediaSessionManager.handleMediaButton.
 */
package com.belvodex.kktv.library.player

import android.app.IntentService
import android.content.Intent
import app.playback2.MediaSessionManager

class MediaButtonIntentService : IntentService("MediaButtonIntentService") {
    override fun onHandleIntent(intent: Intent?) {
        MediaSessionManager.handleMediaButton(intent)
    }
}
