/*
 * Hosts a WebView bound to a chrome client that drives a progress bar and a file chooser. The
 * address comes from the "uri" extra. The feedback address is instead sent as a POST, routed
 * through ServerSetting, with a JSON body of feedback info built from an optional SharedLink
 * extra. When the page is opened from account deletion, a JavaScript bridge lets it report the
 * deletion, which runs AccountDeleter. It can also report that it closed, which opens the featured
 * tab if deletion happened and then finishes. File chooser results come back in onActivityResult.
 */
package com.belvodex.kktv.ui.page.activity

import api.ServerSetting
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar
import com.belvodex.kktv.R
import logout.AccountDeleter
import app.action.MainAction
import app.action.SharedLink
import app.analytics2.AccountTracker
import app.features.WebViewBridge
import app.feedback.FeedbackInfoBuilder
import webclient.ChromeClientCallback
import webclient.ProgressListener
import webview.WebViewBinder

class WebViewActivity : PageActivity(), ChromeClientCallback.FileChooserPage {
    /**
     * Holds the pending file chooser callback, which onActivityResult answers and then clears.
     */
    override var filePathCallback: ValueCallback<Array<Uri>>? = null
    override val fileChooserRequestCode = 1000
    /**
     * Set by the bridge's deletion callback and read when the page reports it closed, to decide
     * whether to open the featured tab.
     */
    var accountDeleted = false

    companion object {
        val uriKey = "uri"
    }

    override fun onLoadData() {}

    override fun onDataLoaded() {}

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_web_view)

        val webView = findViewById<WebView>(R.id.web_view)
        val progressLoading = findViewById<ProgressBar>(R.id.progress_loading)

        WebViewBinder(webView).bind(
                ChromeClientCallback(this, progressLoading),
                ProgressListener(progressLoading)
        )

        // 取得要開啟的網址
        val link = intent.getStringExtra(uriKey)

        // 判斷是否為意見回饋網址
        if (link == "https://support.videoapp.example/tw/service") {
            val sharedLink = intent?.getParcelableExtra<SharedLink>(SharedLink::class.java.name)
            val json = FeedbackInfoBuilder(applicationContext, sharedLink).buildJson()
            // A null JSON result becomes an empty byte array, so the POST is still sent.
            val postData = json?.toByteArray() ?: ByteArray(0)
            webView.postUrl(ServerSetting.route("https://support.videoapp.example/tw/service"), postData)
            return
        }

        // 載入其他網址
        link?.run {
            // Only "delete_account" adds a bridge. Any other value, or none, just loads the
            // address, and the else branch's null is discarded.
            when (intent?.getStringExtra("open_from")) {
                "delete_account" -> {
                    val js = WebViewBridge(object : WebViewBridge.WebViewCallback {
                        override fun onAccountDeleted() {
                            // 標記帳號已刪除並登出
                            accountDeleted = true
                            AccountDeleter(this@WebViewActivity).delete(true, AccountTracker.LogoutReason.USER_INTERACTION)

                        }

                        override fun onWebViewClosed() {
                            if(accountDeleted)
                                MainAction().navigate(this@WebViewActivity, MainActivity.DeepLinkHost.FEATURED)
                            finish()
                        }
                    })
                    // The page calls these callbacks through the object name JSWebAppInterface.
                    webView.addJavascriptInterface(js, "JSWebAppInterface")
                }

                else -> null
            }

            // Inside run, this is the link string, so a null link skips loading.
            webView.loadUrl(this)

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the chooser's request code, and only while a callback is pending.
        if (requestCode == fileChooserRequestCode && filePathCallback != null) {
            var results: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK) {
                // Multiple picks arrive in clipData. A dataString, when present, replaces them
                // with a single Uri. A result that is not OK passes null, which tells the WebView
                // that no file was chosen.
                data?.clipData?.run {
                    results = Array(itemCount) { i -> getItemAt(i).uri }
                }
                data?.dataString?.run {
                    results = arrayOf(Uri.parse(this))
                }
            }
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }
    }
}
