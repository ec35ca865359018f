package com.belvodex.kktv.ui.page.activity

import android.app.Application
import android.os.Looper
import api.ApiError
import api.HttpRequest
import app.api.ClientInfo
import app.api2.AdsRequest
import app.api2.RemoteConfigRequest
import app.util.DeviceIdProvider
import com.belvodex.kktv.R
import localserver.LocalServer
import network.NetworkStatusHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The load rule of BaseActivity, the one Splash's redirect rests on: the ready hook runs after the
 * last request of the load is handed back, not before, and once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseActivityLoadTest {
    private lateinit var server: LocalServer

    /** Loads the remote config and the ads as Splash does; hands the ads request back only when told. */
    class TwoRequestPage : BaseActivity() {
        val config = RemoteConfigRequest()
        val ads = AdsRequest()
        var answered = 0
        var ready = 0

        override fun onLoadData() {
            config.setListener(object : HttpRequest.Listener {
                override fun onSuccess() = answer(config)
                override fun onError(error: ApiError) = answer(config)
            })
            ads.setListener(object : HttpRequest.Listener {
                override fun onSuccess() = answer(ads)
                override fun onError(error: ApiError) = answer(ads)
            })
            startRequest(config)
            startRequest(ads)
        }

        private fun answer(request: HttpRequest) {
            answered++
            if (request === config) finishRequest(config)
        }

        override fun onDataLoaded() {
            ready++
        }
    }

    @Before
    fun setUp() {
        server = LocalServer.start()
        // What AppBase/App set up before any page (App is not in the build yet).
        val app = RuntimeEnvironment.getApplication()
        NetworkStatusHelper.init(app)
        DeviceIdProvider.init(app)
        ClientInfo.getInstance().init(app, app.getString(R.string.app_id))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun readyHookRunsOnceAfterTheLastRequestIsHandedBack() {
        val page = Robolectric.buildActivity(TwoRequestPage::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        while (page.answered < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(2, page.answered)
        assertNotNull(server.last("GET", "/v3/remote_config"))
        assertNotNull(server.last("GET", "/v3/ads"))
        // The config request is back, the ads request is still held: not ready yet.
        assertEquals(0, page.ready)

        page.finishRequest(page.ads)
        assertEquals(1, page.ready)
    }
}
