/*
 * Plays episodes in NewPlayerActivity against LocalServer and checks start offsets, the server's
 * playback reports, the next episode starting, resume from the notification, the stream limit,
 * touch gestures, seek thumbnails and subtitle switching. play() signs in a premium member and
 * launches an EpisodePlayTarget. It builds the screen from the started intent and waits until the
 * player is PLAYING. Every controller goes into opened so that tearDown can close it, clear the
 * static history and dialog state, and only then stop the server. Looper time moves with idleFor,
 * while server answers from other threads are awaited with real sleeps.
 */
package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.browser.customtabs.CustomTabsService
import app.action.EpisodePlayTarget
import app.history.WatchHistoryManager
import app.util.LanguageNameProvider
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.R
import com.belvodex.kktv.ShadowGoogleApiAvailability
import com.belvodex.kktv.StartHost
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import dialog.AlertDialogFactory
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Locale

/** The player screen, opened as the app opens it for an episode, plays it against the local server. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class NewPlayerActivityTest {
    private lateinit var server: LocalServer
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds every screen a test builds; tearDown closes each one.
     */
    private val opened = ArrayList<ActivityController<NewPlayerActivity>>()

    @Before
    fun setUp() {
        server = LocalServer.start()
        // Each test starts signed out, before any sign-in.
        AccountSession.sharedInstance.reset()
        // No Google Play services on this host (no Cast): the player plays locally.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
    }

    @After
    fun tearDown() {
        // Closing the screen stops its heartbeat timer, which would beat on into the next test's server.
        opened.forEach { it.pause().stop().destroy() }
        AccountSession.sharedInstance.reset()
        // The process-wide history keeps a title's last-played report in flight until its answer, which a test's end
        // drops: the next test's App starts on a fresh one, as a new process would.
        ReflectionHelpers.setStaticField(WatchHistoryManager::class.java, "instance", null)
        // So does the dialog queue, which would otherwise hold the closed screen's dialogs before the next test's.
        ReflectionHelpers.setStaticField(AlertDialogFactory::class.java, "currentDialog", null)
        // The pending dialog list is emptied in place, so the next test's dialogs do not queue
        // behind this one's.
        ReflectionHelpers.getStaticField<ArrayList<*>>(AlertDialogFactory::class.java, "pendingDialogs").clear()
        // The server stops last, after every screen that could still call it has been closed.
        server.stop()
    }

    /** Signs in the premium member and opens the episode the way the app opens it, until it plays. */
    private fun play(episodeId: String, offset: Int): ActivityController<NewPlayerActivity> {
        ListsHost.signIn("0911000001")
        // setStartSeconds takes seconds while the player reports milliseconds, so an offset of 10
        // reads back as a position near 10_000.
        EpisodePlayTarget().setTitle(Title().apply { id = "t-series" }).setEpisode(Episode().apply { id = episodeId })
            .setStartSeconds(offset).launch(app)
        // A launch from the application context is recorded on the application's shadow, which is
        // read back here.
        val controller = Robolectric.buildActivity(NewPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        opened.add(controller)
        ListsHost.waitFor("playing") { controller.get().player?.state == AbstractPlayer.PlayerState.PLAYING }
        return controller
    }

    @Test
    fun anEpisodePlaysFromItsStartPositionAndTheServerSeesThePlayback() {
        val controller = play("e-s1-2", 10)
        val activity = controller.get()
        val start = activity.player!!.position
        // Allows up to a second past the offset: a start of 10 s must fall within 10_000..11_000
        // ms.
        assertTrue("starts at the offset: $start", start in 10_000..11_000)
        // Twelve seconds of looper time must move playback on by at least 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertTrue(activity.player!!.position >= start + 10_000)

        assertNotNull(server.last("GET", "/v3/titles/t-series/episodes/e-s1-2/mezzanine/manifests"))
        assertEquals(200, server.last("POST", "/v3/playback_tokens")?.status)
        assertEquals(200, server.last("POST", "/v3/heartbeat")?.status)
        // Leaving the screen saves where the user stopped.
        controller.pause()
        val lastPlayed = "/v3/users/me/last_played/t-series"
        // The offset is in seconds: a 10 s start plus about 12 s played gives about 22, so the
        // wait is for at least 20. A missing request or field reads as 0 and the wait goes on.
        ListsHost.waitFor("last played") { (server.last("PUT", lastPlayed)?.json()?.optLong("last_played_offset") ?: 0) >= 20 }
        assertEquals("e-s1-2", server.last("PUT", lastPlayed)!!.json().getString("episode_id"))
    }

    @Test
    fun aPlayDeepLinkOpensThePlayerAtItsOffset() {
        ListsHost.signIn("0911000001")
        val link = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://${app.getString(R.string.deep_link_host)}/play/01000123010001-river-letters?offset=20"))
        // The system hands the link to the screen whose filter takes it.
        val intent = StartHost.resolve(app, link)
        assertEquals(NewPlayerActivity::class.java.name, intent.component?.className)
        val controller = Robolectric.buildActivity(NewPlayerActivity::class.java, intent).setup()
        opened.add(controller)
        ListsHost.waitFor("playing") { controller.get().player?.state == AbstractPlayer.PlayerState.PLAYING }
        val start = controller.get().player!!.position
        assertTrue("starts at the offset: $start", start in 20_000..21_000)
        val token = server.last("POST", "/v3/playback_tokens")!!
        assertEquals(200, token.status)
        // The token's title_id is the first eight digits of the episode id in the link:
        // 01000123010001 gives 01000123.
        assertEquals("01000123", token.json().getString("title_id"))
        assertEquals("01000123010001", token.json().getString("episode_id"))
    }

    @Test
    fun aPlayLinkWhoseOffsetIsNoNumberPlaysFromTheStart() {
        ListsHost.signIn("0911000001")
        val link = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://${app.getString(R.string.deep_link_host)}/play/01000123010001-river-letters?offset=later"))
        val controller = Robolectric.buildActivity(NewPlayerActivity::class.java, StartHost.resolve(app, link)).setup()
        opened.add(controller)
        ListsHost.waitFor("playing") { controller.get().player?.state == AbstractPlayer.PlayerState.PLAYING }
        assertTrue(controller.get().player!!.position < 10_000)
    }

    @Test
    fun atTheEndOfAnEpisodeTheNextOneStarts() {
        // Starting 40 s in lets the 10 s of looper time below reach the episode's end.
        val controller = play("e-s1-1", 40)
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The player screen is single-task: the next episode comes to it as a new intent.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("e-s1-2", next.getParcelableExtra<EpisodePlayTarget>(EpisodePlayTarget::class.java.name)!!.episode.id)
        // newIntent hands the next episode to the same activity instance.
        controller.newIntent(next)
        ListsHost.waitFor("the next episode playing") {
            // Both must hold: the state names the new episode, and the player is playing again.
            activity.currentState?.episode?.id == "e-s1-2" && activity.player?.state == AbstractPlayer.PlayerState.PLAYING
        }
        assertEquals("e-s1-2", server.last("POST", "/v3/playback_tokens")!!.json().getString("episode_id"))
    }

    @Test
    fun theNextEpisodeStartsUnderALocaleThatWritesOtherDigits() {
        val locale = Locale.getDefault()
        // Persian writes ۰٫۵ for 0.5: the end of the episode reports how much of it was watched.
        Locale.setDefault(Locale.forLanguageTag("fa"))
        try {
            val activity = play("e-s1-1", 40).get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            val next = shadowOf(activity).nextStartedActivity
            // Only checks that the end of the episode still leads to the next one while the
            // default locale is Persian.
            assertEquals("e-s1-2", next.getParcelableExtra<EpisodePlayTarget>(EpisodePlayTarget::class.java.name)!!.episode.id)
        } finally {
            // Restored in finally, so a failed assertion cannot leave later tests in Persian.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun thePlayActionOfTheNotificationResumesTheLeftEpisode() {
        val controller = play("e-s1-2", 10)
        val activity = controller.get()
        // Pause then stop leave the player paused with its notification posted.
        controller.pause().stop()
        assertEquals(AbstractPlayer.PlayerState.PAUSED, activity.player?.state)
        // single fails unless exactly one notification is posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Sending the first action's PendingIntent starts the player screen again.
        notification.actions[0].actionIntent.send()
        // The screen is restarted, handed the new intent and resumed, in that order.
        controller.restart().newIntent(shadowOf(app).nextStartedActivity).resume()
        ListsHost.waitFor("playing again") { activity.player?.state == AbstractPlayer.PlayerState.PLAYING }
        // Playback resumes where it stopped, at the 10 s start or later, not from zero.
        assertTrue(activity.player!!.position >= 10_000)
    }

    @Test
    fun aHeartbeatOverTheStreamLimitPausesWithItsDialog() {
        val activity = play("e-s1-2", 10).get()
        // The Play services prompt of this host goes first; another device then takes the account's last stream.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        // With a limit of 0, the next heartbeat is refused with status 401.
        server.state.setStreamLimit(0)
        // Waits up to 15 s of real time for the refused heartbeat's answer to arrive from another
        // thread; each pass idles the main looper to deliver it.
        val end = System.currentTimeMillis() + 15_000
        while (messages().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(listOf(app.getString(R.string.streaming_limit_message)), messages())
        assertEquals(AbstractPlayer.PlayerState.PAUSED, activity.player?.state)
        assertEquals(401, server.last("POST", "/v3/heartbeat")?.status)
    }

    @Test
    fun theStreamLimitDialogWaitingBehindThePlayServicesPromptShowsOnceThePromptIsAnswered() {
        val activity = play("e-s1-2", 10).get()
        // After play starts, exactly one dialog is showing: the Play services prompt.
        val prompt = ShadowDialog.getShownDialogs().single { it.isShowing }
        server.state.setStreamLimit(0)
        val end = System.currentTimeMillis() + 15_000
        while (activity.player?.state != AbstractPlayer.PlayerState.PAUSED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // While the prompt is up, the stream-limit dialog waits in the queue, so only the prompt's
        // message is shown even though the player has paused.
        assertEquals(listOf(app.getString(R.string.force_update_gms_description)), messages())
        // button1 answers the prompt, which lets the queued dialog show.
        prompt.findViewById<View>(android.R.id.button1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Checked with in rather than equality; on failure, the message lists every dialog still
        // showing.
        assertTrue(messages().toString(), app.getString(R.string.streaming_limit_message) in messages())
    }

    /** A finger's tap on the view at x, a quarter down (clear of the controls), [at] ms after the looper's time. */
    private fun tap(view: View, x: Float, at: Long = 0) {
        // Both events share down as their downTime, and the up comes 50 ms later; with at = 150,
        // down is at now + 150 and up at now + 200.
        val down = SystemClock.uptimeMillis() + at
        for ((action, time) in listOf(MotionEvent.ACTION_DOWN to down, MotionEvent.ACTION_UP to down + 50)) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, view.height / 4f, 0))
        }
    }

    @Test
    fun aTapHidesTheControlsAndADoubleTapOnTheRightSeeksForward() {
        val activity = play("e-s1-2", 10).get()
        val overlay = activity.controllerVisibilityHelper
        val layout = activity.findViewById<View>(R.id.layout_player)
        val width = layout.width
        // The controls may already be showing once play starts; if not, one tap brings them up so
        // the check starts from visible.
        if (!overlay.isControlsVisible()) {
            tap(layout, width / 2f)
            // The looper moves on 400 ms before each check, giving any delayed handling of the tap
            // time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        assertTrue(overlay.isControlsVisible())
        tap(layout, width / 2f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertFalse(overlay.isControlsVisible())

        val before = activity.player!!.position
        tap(layout, width - 10f)
        // Two taps 150 ms apart near the right edge make a double tap; the position must then jump
        // by at least 10 s.
        tap(layout, width - 10f, at = 150)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val after = activity.player!!.position
        assertTrue("$before -> $after", after - before >= 10_000)
    }

    @Test
    fun draggingTheSeekBarShowsAThumbnailTile() {
        val activity = play("e-s1-2", 10).get()
        // The cues have come once the preview preloads their sprite.
        ListsHost.waitFor("the sprite preloaded") { server.requests().any { it.path.matches(Regex("/media/e-s1-2/thumbs.*\\.png")) } }
        val seekBar = activity.findViewById<SeekBar>(R.id.seek_bar)
        // The listener is taken from the shadow so the drag can be driven without touch events.
        val drag = shadowOf(seekBar).onSeekBarChangeListener
        drag.onStartTrackingTouch(seekBar)
        // Progress is set while tracking is on, the way a drag would move it.
        seekBar.progress = 30_000
        val tile = activity.findViewById<ImageView>(R.id.image_thumbnail)
        ListsHost.waitFor("a tile") { tile.visibility == View.VISIBLE && tile.drawable != null }
        // Tracking is ended so the screen leaves the drag state before tearDown.
        drag.onStopTrackingTouch(seekBar)
    }

    @Test
    fun theSubtitleMenuSwitchesTheLanguage() {
        val activity = play("e-s1-2", 10).get()
        val subtitle = activity.findViewById<TextView>(R.id.text_subtitle)
        // The default zh-Hant cue must be on screen before the language is switched.
        ListsHost.waitFor("the zh-Hant line") { subtitle.text.toString() == "你來了。" }
        activity.findViewById<View>(R.id.layout_subtitle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The subtitle menu sits in its own window, so it is found among WindowManagerGlobal's
        // root views rather than the activity's views.
        val menu = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
            .firstNotNullOf { it.findViewById<RecyclerView>(R.id.recyclerSubtitle) }
        // Rows are matched on the localized language name, as their text shows it.
        val english = LanguageNameProvider.getLanguageString(app, "en")
        (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text_lang)?.text?.toString() == english }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Picking closes the menu and playing goes on, in English.
        ListsHost.waitFor("playing again") { activity.player?.state == AbstractPlayer.PlayerState.PLAYING }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The English cues load on a loader thread: wait for them without moving the clock on.
        ListsHost.waitFor("the English line") { subtitle.text.toString() == "Let's go." }
    }

    /**
     * Only dialogs still showing count, in the order they were shown; dialogs without a message
     * view are skipped.
     */
    private fun messages() = ShadowDialog.getShownDialogs().filter { it.isShowing }
        .mapNotNull { it.findViewById<TextView>(android.R.id.message)?.text?.toString() }
}
