// pending: needs NewPlayerActivity (the knot) to compile; exploratory, becomes the player job test
package com.belvodex.kktv.ui.page.activity

import android.content.Intent
import android.os.Looper
import app.action.EpisodePlayTarget
import app.history.WatchHistoryManager
import app.util2.AppEnv
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.library.offline.logic.OfflineManager
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewPlayerActivityTest {
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(app)
        AppEnv.init(app)
        if (com.google.firebase.FirebaseApp.getApps(app).isEmpty()) com.google.firebase.FirebaseApp.initializeApp(app)
        App.offline = OfflineManager(app)
        WatchHistoryManager.getInstance().init(app)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun explore() {
        ListsHost.signIn("0911000001")
        EpisodePlayTarget().setTitle(Title().apply { id = "t-series" }).setEpisode(Episode().apply { id = "e-s1-2" })
            .setEpisodeIndex(10).launch(app)
        val intent = shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(NewPlayerActivity::class.java, intent).setup()
        val activity = controller.get()
        ListsHost.waitFor("playing") { activity.player?.state == AbstractPlayer.PlayerState.PLAYING }
        println("POS " + activity.player?.position)
        for (r in server.requests()) println("REQ " + r)
    }
}
