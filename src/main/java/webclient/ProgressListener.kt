/*
 * Toggles a progress bar from WebView load callbacks: it becomes visible when a page starts
 * loading and gone when the page finishes. This class never sets the bar's value.
 */
package webclient

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

/**
 * Shows the page's progress bar while a page loads.
 */
class ProgressListener(private val progressBar: ProgressBar) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        progressBar.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String?) {
        progressBar.visibility = View.GONE
    }
}
