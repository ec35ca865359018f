package com.belvodex.kktv.ui.page.activity

import android.app.Application
import android.content.Context
import billing.ProductTypeParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import app.billing.PurchaseLog
import com.google.firebase.FirebaseApp

/** The host's part of the start for the payment screens: the list screens' part, Facebook app events, Firebase. */
object PayHost {
    fun start(app: Application) {
        ListsHost.start(app)
        PurchaseLog.start(app)
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
    }

    /** What the billing stand-in says is owned of a product type, asked the way the app asks. */
    fun owned(context: Context, type: String): List<Purchase> {
        val result = mutableListOf<Purchase>()
        var answered = false
        val client = BillingClient.newBuilder(context).setListener { _, _ -> }.build()
        client.startConnection(object : billing.SetupListener {
            override fun onSetupFinished(result: com.android.billingclient.api.BillingResult) {}
            override fun onBillingServiceDisconnected() {}
        })
        client.queryPurchasesAsync(ProductTypeParams.newBuilder().setProductType(type).build()) { _, list ->
            result.addAll(list)
            answered = true
        }
        ListsHost.waitFor("owned purchases") { answered }
        return result
    }
}
