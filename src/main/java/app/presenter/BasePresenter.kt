package app.presenter

import androidx.fragment.app.Fragment
import api.HttpRequest
import app.ui3.LoadStateMachine
import app.ui3.PageLoader
import app.ui3.TaskQueue

/**
 * The load of a BaseFragment, the way BaseActivity runs its own: the first resume starts the load
 * (onLoading), the fragment's requests are queued with cancel and handed back with cancelled, and
 * the load succeeds when the last one is back or fails with clear.
 */
@Suppress("UNUSED_PARAMETER")
class BasePresenter(fragment: Fragment, screen: Class<*>) {

    private val taskQueue = TaskQueue()
    private val loadState = LoadStateMachine(fragment as LoadStateMachine.LoadCallback)
    private val pageLoader = PageLoader(taskQueue, loadState)

    fun resume() = loadState.load()

    fun pause() {}

    /**
     * After a configuration change the finished load is dispatched again, so the views rebind.
     */
    fun visibilityChanged() = loadState.load()

    fun cancel(request: HttpRequest) {
        taskQueue.add(request)
    }

    fun cancelled(request: HttpRequest) = pageLoader.cancel(request)

    fun clear() = pageLoader.cancelAll()

    fun retry() = loadState.reset()

    fun destroy() {
        taskQueue.clear()
        loadState.detach()
    }
}
