package webview

import android.annotation.SuppressLint
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Sets a page's WebView up for the app's web pages (script and storage on) with its clients.
 */
class WebViewBinder(private val webView: WebView) {

    @SuppressLint("SetJavaScriptEnabled")
    fun bind(chromeClient: WebChromeClient, webViewClient: WebViewClient) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webChromeClient = chromeClient
        webView.webViewClient = webViewClient
    }
}
