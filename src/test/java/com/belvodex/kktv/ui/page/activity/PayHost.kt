package com.belvodex.kktv.ui.page.activity

import android.app.Application
import app.billing.PurchaseLog
import com.google.firebase.FirebaseApp

/** The host's part of the start for the payment screens: the list screens' part, Facebook app events, Firebase. */
object PayHost {
    fun start(app: Application) {
        ListsHost.start(app)
        PurchaseLog.start(app)
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
    }
}
