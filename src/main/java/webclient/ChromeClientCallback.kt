package webclient

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

/**
 * A page's WebChromeClient: the load progress on the page's bar, and a page's file chooser when the
 * page takes files (the chosen files come back through the page's onActivityResult).
 */
class ChromeClientCallback(private val activity: Activity, private val progressBar: ProgressBar) : WebChromeClient() {

    /** A page that takes files from the web page's file inputs. */
    interface FileChooserPage {
        var filePathCallback: ValueCallback<Array<Uri>>?
        val fileChooserRequestCode: Int
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        progressBar.progress = newProgress
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        val page = activity as? FileChooserPage ?: return false
        page.filePathCallback = filePathCallback
        activity.startActivityForResult(fileChooserParams.createIntent(), page.fileChooserRequestCode)
        return true
    }
}
