// Waits here until WebViewActivity compiles (it reads WebViewActivity's file-chooser slot); then it moves to
// src/main/java/webclient/.
package webclient

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import com.belvodex.kktv.ui.page.activity.WebViewActivity

/**
 * Moves the progress bar with the page's progress. On the web view page a file input opens the
 * picker; the page hands the picked files back (onActivityResult, fileChooserRequestCode).
 */
class ChromeClientCallback(private val activity: Activity, private val progressBar: ProgressBar) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        progressBar.progress = newProgress
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        if (activity !is WebViewActivity) return false
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback
        activity.startActivityForResult(fileChooserParams.createIntent(), activity.fileChooserRequestCode)
        return true
    }
}
