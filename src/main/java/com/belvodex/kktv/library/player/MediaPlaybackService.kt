/*
 * Forwards each start intent, such as a media button press, to MediaSessionManager before default
 * handling. onGetRoot returning null refuses every browse connection, so onLoadChildren is never
 * reached.
 */
package com.belvodex.kktv.library.player

import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import app.playback2.MediaSessionManager

class MediaPlaybackService : MediaBrowserServiceCompat() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MediaSessionManager.handleMediaButton(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        return null
    }

    override fun onLoadChildren(parentId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {

    }
}
