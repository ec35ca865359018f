/*
 * Binds the load-state stub so that its btn_back posts a CloseEvent on the EventBus, and sets up a
 * second button found by the id given through setViewId. setViewId must be called before bind,
 * because bind looks that button up by viewId. The second button is shown only while offline with
 * entries in App.offline, and then it opens an OfflineListTarget. Otherwise hideBackButton makes
 * it invisible and removes its click listener.
 */
package app.childlock

import android.view.View
import android.view.ViewStub
import app.action.OfflineListTarget
import app.analytics2.TopLevelPageClickEvent
import app.analytics2.TopLevelPageClickEvent.PageElement
import app.analytics2.TopLevelPageClickEvent.PageName
import app.ui3.LoadStateMachine
import app.ui3.StubViewHolder
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import event.CloseEvent
import network.NetworkStatusHelper
import eventbus.EventBus

class BackButtonStub(stub: ViewStub) : StubViewHolder(stub) {

    private var viewId = 0
    private var backButton: View? = null

    fun setViewId(id: Int): StubViewHolder {
        this.viewId = id
        return this
    }

    override fun bind(action: LoadStateMachine.RetryListener, callback: LoadStateMachine.LoadCallback) {
        super.bind(action, callback)
        if (view != null) {
            view?.findViewById<View?>(R.id.btn_back)?.let {
                it.setOnClickListener { btn -> this.onBackClicked(btn) }
            }
            backButton = view?.findViewById(viewId)
            val isOnline = NetworkStatusHelper.getInstance().isOnline
            // There are three cases. Online with the stub view visible leaves the button as it is.
            // Online otherwise, or offline with App.offline.count of 0 or less, hides it. Offline
            // with at least one entry shows it.
            if (isOnline && view?.visibility == View.VISIBLE) {
                // No action.
            } else if (isOnline || App.offline.count <= 0) {
                hideBackButton()
            } else {
                backButton?.let {
                    it.visibility = View.VISIBLE
                    val target = OfflineListTarget()
                    target.setOfflineStore(TopLevelPageClickEvent(PageElement.NO_CONNECTION_DOWNLOAD, PageName.NO_CONNECTION_DOWNLOAD))
                    it.setOnClickListener(target)
                }
            }
        }
    }

    private fun hideBackButton() {
        backButton?.visibility = View.INVISIBLE
        backButton?.setOnClickListener(null)
    }

    private fun onBackClicked(view: View?) {
        EventBus.getInstance().post(CloseEvent())
    }
}
