/*
 * Exposes two methods to a web page's JavaScript, and each one forwards straight to the callback
 * given at construction.
 */
package app.features

import android.webkit.JavascriptInterface

class WebViewBridge(private val callback: WebViewCallback) {

    interface WebViewCallback {
        fun onWebViewClosed()
        fun onAccountDeleted()
    }

    @JavascriptInterface
    fun closeWebView() {
        callback.onWebViewClosed()
    }

    @JavascriptInterface
    fun onAccountDeleteSuccess() {
        callback.onAccountDeleted()
    }
}
