/*
 * Owns a media session so system media controls can drive playback. activate builds the session in
 * one of two modes. With a MediaSessionCompat.Callback, an ExoPlayer MediaSessionConnector routes
 * play, pause, seek, stop and skip commands to that callback. Without one, a ListenerCallback and
 * two broadcast receivers forward transport commands, media buttons and volume changes to a
 * ControlListener. updateMetadata and updatePlaybackState publish what is playing through two
 * builders that are kept across calls. The companion holds the last constructed manager so
 * handleMediaButton can reach its session.
 */
package app.playback2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Build
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.session.MediaButtonReceiver
import app.image.ImageLoader
import app.ui3.ImageSizeHelper
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.gms.cast.tv.media.MediaManager
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer

class MediaSessionManager
{
    private var session: MediaSessionCompat? = null
    // Set only when activate receives a callback; in listener mode it stays null, so setPlayer and
    // shutdown's setPlayer(null) have no effect there.
    private var connector: MediaSessionConnector? = null
    private var castManager: MediaManager? = null
    private var listener: ControlListener? = null

    // Both builders live across calls, so any key or state that a later update does not overwrite
    // is published again with it.
    private val metadataBuilder = MediaMetadataCompat.Builder()
    private val stateBuilder = PlaybackStateCompat.Builder()

    private val mediaButtonReceiver: BroadcastReceiver = MediaButtonBroadcastReceiver()

    private val volumeReceiver: BroadcastReceiver = VolumeChangeReceiver()

    init
    {
        // Each construction replaces the static instance, so handleMediaButton targets the most
        // recently created manager until release clears it.
        instance = this
    }

    fun getSession() = session

    fun activate(activity: Activity, listener: ControlListener? = null, callback: MediaSessionCompat.Callback? = null, manager: MediaManager? = null)
    {
        this.listener = listener
        castManager = manager

        val session = MediaSessionCompat(activity, MediaSessionManager::class.java.simpleName).apply {

            // Listener mode: no media-button receiver is attached to the session, and transport
            // callbacks go straight to the listener; the session is not made active here but in
            // updateMetadata.
            if (callback == null)
            {
                setMediaButtonReceiver(null)
                setCallback(ListenerCallback(listener))
            }
            else
            {
                // Callback mode: the flags ask the platform to send media buttons and transport
                // controls to this session, which is made active at once.
                setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
                isActive = true

                val mediaController = controller

                // Attaching the session's controller to the activity lets media keys pressed there
                // reach this session.
                MediaControllerCompat.setMediaController(activity, mediaController)

                val mediaSessionConnector = MediaSessionConnector(this)

                // Play, pause, seek and stop from the connector pass through
                // ControlDispatcherAdapter, and skips through QueueNavigatorAdapter, so all of
                // them end up on the callback.
                mediaSessionConnector.setEnabledPlaybackActions(
                    (
                        PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_REWIND or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_FAST_FORWARD or
                        PlaybackStateCompat.ACTION_SEEK_TO or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
                    ).toLong())

                mediaSessionConnector.setControlDispatcher(ControlDispatcherAdapter(callback))


                // The navigator is built on the connector's session, which is this same session.
                mediaSessionConnector.setQueueNavigator(QueueNavigatorAdapter(callback, mediaSessionConnector.mediaSession))

                connector = mediaSessionConnector
            }
        }

        this.session = session

        // Without a callback, media buttons and volume changes arrive through broadcast receivers
        if (callback == null)
        {
            activity.registerReceiver(
                mediaButtonReceiver, IntentFilter().apply {
                    addAction(Intent.ACTION_MEDIA_BUTTON)
                })

            activity.registerReceiver(volumeReceiver, IntentFilter().apply {
                addAction("android.media.VOLUME_CHANGED_ACTION")
            })
        }
    }

    fun release(activity: Activity)
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered. That is the case after activate was given a callback; the session is still
        // released.
        try
        {
            // Both receivers are registered together in activate, so both unregisters succeed or
            // the first one throws.
            activity.unregisterReceiver(mediaButtonReceiver)
            activity.unregisterReceiver(volumeReceiver)
        }
        catch (e: IllegalArgumentException)
        {
        }

        // The static instance is cleared as well, so handleMediaButton ignores intents that arrive
        // afterwards.
        session?.release()
        castManager = null
        instance = null
    }

    // Below Android N the session is only made inactive here; shutdown releases it only on N and
    // above, so on older versions the session is released only through release(activity).
    fun deactivateBelowN()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {

            session?.isActive = false
        }
    }

    fun shutdown()
    {
        // Detaching the player stops the connector from mirroring player state into the session,
        // on every version.
        connector?.setPlayer(null)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            session?.apply {
                isActive = false
                release()
            }
    }

    fun setPlayer(player: Player?)
    {
        connector?.setPlayer(player)
    }

    fun updateMetadata(context: Context, title: TitleCompact, episode: Episode)
    {
        // Publishing metadata makes the session active, which is the only place listener mode
        // turns it on.
        session?.isActive = true

        // The cover comes back through a callback; a bitmap delivered after the text fields below
        // are put is published together with them, since both use the same builder. On failure,
        // any icon from an earlier call stays in the builder.
        ImageLoader.getInstance().load(context, ImageSizeHelper.getInstance().getDefaultImageUrl(title.cover), object: ImageLoader.ImageLoadCallback<Bitmap>
        {
            override fun onSuccess(data: Bitmap) {
                session?.setMetadata(
                    metadataBuilder
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, data)
                        .build()
                )
            }

            override fun onFailure() {

            }
        })

        // Text, still URL and duration are published at once, without waiting for the cover.
        session?.setMetadata(
            metadataBuilder
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title.name)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, title.summary)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, ImageSizeHelper.getInstance().getHighDensityImageUrl(episode.still))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, episode.duration)
                .build()
        )
    }

    fun updatePlaybackState(state: AbstractPlayer.PlayerState?, position: Long)
    {
        // For example, PLAYING at 5000 ms yields STATE_PLAYING at position 5000 and speed 1.0,
        // with pause, rewind, skip-next and fast-forward enabled; UNKNOWN and INITIALIZING enable
        // no actions and report position 0.
        when (state)
        {
            AbstractPlayer.PlayerState.UNKNOWN -> stateBuilder.setActions(0).setState(PlaybackStateCompat.STATE_NONE, 0L, 1.0f)
            AbstractPlayer.PlayerState.INITIALIZING -> stateBuilder.setActions(0).setState(PlaybackStateCompat.STATE_BUFFERING, 0L, 1.0f)
            AbstractPlayer.PlayerState.PLAYING -> {

                stateBuilder.setActions(
                    (PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_REWIND or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_FAST_FORWARD).toLong())
                        .setState(PlaybackStateCompat.STATE_PLAYING, position, 1.0f)
            }
            AbstractPlayer.PlayerState.PAUSED -> {

                stateBuilder.setActions(
                    (PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                        .toLong())
                        .setState(PlaybackStateCompat.STATE_PAUSED, position, 1.0f)
            }
            else -> {}
        }

        // A null or unlisted state leaves the builder as it was last set, so the previous state is
        // published again.
        session?.setPlaybackState(stateBuilder.build())
    }

    interface ControlListener
    {
        fun play()
        fun pause()
        fun fastForward()
        fun rewind()
        fun skipToPrevious()
        fun skipToNext()
    }

    // Turns the connector's player commands into callback calls without touching the player, and
    // returns true so they count as dispatched.
    class ControlDispatcherAdapter(private val callback: MediaSessionCompat.Callback): DefaultControlDispatcher()
    {
        override fun dispatchSeekTo(player: Player, windowIndex: Int, positionMs: Long): Boolean
        {
            callback.onSeekTo(positionMs)
            return true
        }

        override fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean
        {
            if (playWhenReady)
                callback.onPlay()
            else
                callback.onPause()
            return true
        }

        override fun dispatchStop(player: Player, reset: Boolean): Boolean
        {
            callback.onStop()
            return true
        }
    }

    // Skip commands go to the callback instead of moving through the player's timeline; only next
    // and previous are advertised as queue actions.
    class QueueNavigatorAdapter(private val callback: MediaSessionCompat.Callback, session: MediaSessionCompat): TimelineQueueNavigator(session)
    {
        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat
        {
            var builder = MediaDescriptionCompat.Builder()

            return builder.build()
        }

        override fun onSkipToNext(player: Player, controlDispatcher: ControlDispatcher)
        {
            callback.onSkipToNext()
        }

        override fun onSkipToPrevious(player: Player, controlDispatcher: ControlDispatcher)
        {
            callback.onSkipToPrevious()
        }

        override fun getSupportedQueueNavigatorActions(player: Player): Long
        {
            return (PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).toLong()
        }
    }

    inner class MediaButtonBroadcastReceiver: BroadcastReceiver()
    {
        /**
         * The support library pulls the key event from the intent and turns it into calls on the
         * session's callback.
         */
        override fun onReceive(context: Context, intent: Intent)
        {
            MediaButtonReceiver.handleIntent(session, intent)
        }
    }

    // Forwards volume changes of the music stream to the listener
    inner class VolumeChangeReceiver: BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            if ("android.media.VOLUME_CHANGED_ACTION" == intent.action)
            {
                // A broadcast without the stream-type extra yields -1, which never equals
                // STREAM_MUSIC, so it is ignored.
                val streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
                if (streamType == AudioManager.STREAM_MUSIC)
                    listener?.skipToPrevious()
            }
        }
    }

    // Maps session transport callbacks one to one onto the listener; a null listener makes each of
    // them a no-op.
    class ListenerCallback(private val listener: ControlListener?) : MediaSessionCompat.Callback()
    {
        override fun onFastForward()
        {
            listener?.fastForward()
        }

        override fun onPause()
        {
            listener?.pause()
        }

        override fun onPlay()
        {
            listener?.play()
        }

        override fun onRewind()
        {
            listener?.rewind()
        }

        override fun onSkipToNext()
        {
            listener?.skipToNext()
        }
    }

    companion object
    {
        private var instance: MediaSessionManager? = null

        // Lets code outside the manager pass a media-button intent to the current session; with no
        // live instance or a null intent it does nothing.
        fun handleMediaButton(intent: Intent?)
        {
            if (instance != null && intent != null)
                MediaButtonReceiver.handleIntent(instance!!.getSession(), intent)
        }
    }
}
