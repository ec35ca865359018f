package com.belvodex.kktv.ui.page.activity

import android.app.Application
import app.api.ClientInfo
import app.ui3.ImageSizeHelper
import app.util.DeviceIdProvider
import network.NetworkStatusHelper
import resource.StringProvider
import settings.AppSettings

/**
 * The host's part of the start that the list screens rely on (what AppBase.onCreate sets up),
 * while the tests run on a plain Application.
 */
object ListsHost {
    fun start(app: Application) {
        AppSettings.initialize(app)
        ImageSizeHelper.init(app)
        NetworkStatusHelper.init(app)
        StringProvider.getInstance().init(app)
        DeviceIdProvider.init(app)
        ClientInfo.getInstance().init(app, "test")
    }
}
