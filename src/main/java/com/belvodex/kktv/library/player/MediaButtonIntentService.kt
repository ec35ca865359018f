package com.belvodex.kktv.library.player

import android.app.IntentService
import android.content.Intent
import com.belvodex.kktv.sharelibrary.ui.player.control.MediaButtonHandler

class MediaButtonIntentService : IntentService("MediaButtonIntentService") {
    override fun onHandleIntent(intent: Intent?) {
        // Runs on the IntentService worker thread; the intent may be null and is passed through
        // unchanged.
        MediaButtonHandler.handleIntent(intent)
    }
}
