/*
 * Base fragment that forwards lifecycle, load, retry and cancel callbacks to a BasePresenter
 * created for this fragment's runtime class. Visibility is reported to the presenter only while
 * the fragment has an activity and its menu is visible, and it is rechecked on configuration
 * changes. When the view is destroyed, the fragment unregisters from the app component and empties
 * viewCache through clearViews, which subclasses may override.
 */
package app.ui.fragment

import android.content.res.Configuration
import android.view.View
import androidx.fragment.app.Fragment
import api.HttpRequest
import app.base.AppBase
import app.presenter.BasePresenter
import app.ui3.LoadStateMachine
import app.ui3.PageLoader
import app.ui3.TaskQueue

abstract class BaseFragment : Fragment(), LoadStateMachine.LoadCallback, LoadStateMachine.RetryListener, TaskQueue.CancelListener, PageLoader.Listener {
    private val presenter: BasePresenter = BasePresenter(this, javaClass)
    private var menuVisible = false

    /**
     * Views cached by Int key; emptied through clearViews in onDestroyView.
     */
    val viewCache = mutableMapOf<Int, View>()

    override fun onRefreshing(isRefreshing: Boolean) {
    }

    private fun updateVisibility() {
        // Called from onConfigurationChanged and from setMenuVisibility after the flag is recorded.
        if (activity != null && menuVisible) {
            presenter.visibilityChanged()
        }
    }

    override fun onCleared() {
        presenter.clear()
    }

    override fun onCancel(api: HttpRequest) {
        presenter.cancel(api)
    }

    override fun onRetry() {
        presenter.retry()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateVisibility()
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // activity!! throws if the fragment is no longer attached when its view is destroyed.
        AppBase.getAppComponent(activity!!)?.unregister(this)
        clearViews()
    }

    override fun onPause() {
        super.onPause()
        presenter.pause()
    }

    override fun onResume() {
        super.onResume()
        presenter.resume()
    }

    override fun onCancelled(api: HttpRequest) {
        presenter.cancelled(api)
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // Must be stored before updateVisibility, which reads this flag to decide whether to
        // notify the presenter.
        this.menuVisible = menuVisible
        updateVisibility()
    }

    /**
     * Overrides should keep clearing viewCache, or cached views survive the destroyed view.
     */
    open fun clearViews() {
        viewCache.clear()
    }
}
