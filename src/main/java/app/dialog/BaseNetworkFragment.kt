/*
 * Adds offline handling to fragments built on BaseFragment. After the view is created it builds an
 * error stub and a disconnection helper from layout ids, and registers the helper as a lifecycle
 * observer until onDestroyView. The base class's failure, retry and refreshing callbacks are
 * routed to both.
 */
package app.dialog

import android.os.Bundle
import android.view.View
import android.view.ViewStub
import app.childlock.BackButtonStub
import app.ui.fragment.BaseFragment
import app.ui3.StubViewHolder
import com.belvodex.kktv.R
import com.belvodex.kktv.ui.helper.DisconnectionUIHelper

abstract class BaseNetworkFragment : BaseFragment() {

    private var errorController: StubViewHolder? = null
    private var disconnectionHelper: DisconnectionUIHelper? = null

    override fun onFailed() {
        // Both fields stay null until onViewCreated, so a failure reported before then is ignored.
        errorController?.bind(this, this)
    }

    override fun onRetry() {
        super.onRetry()
        errorController?.hide()
        disconnectionHelper?.clearDisconnected()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        errorController = BackButtonStub(view.findViewById<ViewStub>(R.id.stub_layout_error))
                .setViewId(R.id.text_offline_list)
                .setTextResId(R.id.text_error)
                .setActionResId(R.id.text_retry)
        disconnectionHelper = DisconnectionUIHelper(view.findViewById(R.id.layout_disconnect))
        lifecycle.addObserver(disconnectionHelper!!)
    }

    override fun onDestroyView() {
        // The observer is removed before super.onDestroyView so the helper, which was given a view
        // from this layout, gets no more lifecycle calls once that layout is gone.
        disconnectionHelper?.let { lifecycle.removeObserver(it) }
        super.onDestroyView()
    }

    override fun onRefreshing(refreshing: Boolean) {
        super.onRefreshing(refreshing)
        // The refreshing flag passes straight through, so the disconnected state is set while
        // refreshing and cleared when refreshing stops.
        disconnectionHelper?.setDisconnected(refreshing)
    }

}
