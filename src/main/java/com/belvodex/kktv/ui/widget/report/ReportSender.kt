/*
 * Sends a report through the event bus. send stores the email and photo, then registers a listener
 * only for the duration of the onSendStart call. A ReportRequest received by that listener gets
 * the email and the photo bytes attached, plus a result listener. That result listener resets the
 * sending flag and reports success through onSendFinish.
 */
package com.belvodex.kktv.ui.widget.report

import android.content.Context
import android.net.Uri
import android.view.Menu
import api.ApiError
import api.HttpRequest
import app.feedback.FeedbackCategory
import com.belvodex.kktv.R
import com.belvodex.kktv.library.api.request.ReportRequest
import eventbus.EventBus
import listener.ListenerHolder

/**
 * Sends the report: onSendStart lets the page send its ReportRequest, which this sender completes
 * with the email and the photo; onSendFinish reports the server's answer.
 */
class ReportSender(private val context: Context) : ListenerHolder<ReportSender.OnSendListener>() {

    interface OnSendListener {
        fun onSendStart()
        fun onSendFinish(success: Boolean)
    }

    /**
     * This is set by send and cleared only when the request calls back.
     */
    private var sending = false
    private var email = ""
    private var photo: Uri? = null

    private val requestListener = EventBus.EventListener { event ->
        if (event is ReportRequest) {
            // The photo is read whole into memory and the stream is closed. A missing photo, or a
            // stream that cannot be opened, attaches null.
            event.attach(email, photo?.let { uri ->
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            })
            event.setListener(object : HttpRequest.Listener {
                override fun onSuccess() = finish(true)

                override fun onError(error: ApiError) = finish(false)
            })
        }
    }

    fun isSending(): Boolean = sending

    fun updateMenu(menu: Menu, enabled: Boolean) {
        // The send item stays disabled while a send is running, whatever enabled says.
        menu.findItem(R.id.send_report)?.isEnabled = enabled && !sending
    }

    fun send(category: FeedbackCategory, content: String, email: String, extra: String?, photo: Uri?) {
        // A second send is ignored until the first has finished.
        if (sending) return
        sending = true
        this.email = email
        this.photo = photo
        EventBus.getInstance().register(requestListener)
        listener?.onSendStart()
        // Unregistering right after onSendStart limits attachment to requests received during that
        // call.
        EventBus.getInstance().unregister(requestListener)
    }

    private fun finish(success: Boolean) {
        sending = false
        listener?.onSendFinish(success)
    }
}
