package com.belvodex.kktv.ui.page.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import api.HttpRequest
import app.api.AuthorizedRequest
import app.ui3.ListenerRegistry
import app.ui3.LoadStateMachine
import app.ui3.PageLoader
import app.ui3.TaskQueue
import eventbus.EventBus
import listener.ListenerHolder

/**
 * Base of every page, the sibling of BaseFragment. loadData starts a load on each resume: the first
 * one calls onLoadData, where the page sends its requests through startRequest and hands each one
 * back with finishRequest when it is done. When the last one is back, onDataLoaded runs. A page that
 * sends none ends the load with onLoadComplete.
 */
abstract class BaseActivity : AppCompatActivity(), LoadStateMachine.LoadCallback, LoadStateMachine.RetryListener {

    private val taskQueue = TaskQueue()
    private val loadState = LoadStateMachine(this)
    private val pageLoader = PageLoader(taskQueue, loadState)
    private val listenerRegistry = ListenerRegistry()

    private val sessionListener = EventBus.EventListener { event ->
        if (event == AuthorizedRequest.AuthError.UNAUTHORIZED) onSessionExpired()
    }

    /**
     * A load starts: the page requests its data here.
     */
    protected open fun onLoadData() {}

    /**
     * The load is done: the last request was handed back, or onLoadComplete(true) was called.
     */
    protected open fun onDataLoaded() {}

    protected open fun initServices() {}

    protected open fun navigateToMain() {}

    protected open fun onSessionExpired() {}

    protected open fun showErrorView() {}

    protected open fun hideErrorView() {}

    /**
     * Told on each end of a load whether the page holds loaded content (true) or failed (false).
     */
    protected open fun onNetworkChanged(subscribe: Boolean) {}

    protected open fun updateLoadingState() {}

    protected open fun onPageResumed() {}

    protected open fun onFocusChanged(focus: Boolean) {}

    protected open fun loadData() {
        loadState.load()
    }

    /**
     * Runs the request as part of the current load; a request already running is not sent again.
     */
    fun startRequest(request: HttpRequest) {
        taskQueue.add(request)
    }

    /**
     * Cancels the request and takes it out of the load; the load ends when none is left.
     */
    fun finishRequest(request: HttpRequest) {
        pageLoader.cancel(request)
    }

    /**
     * Ends the load without a request: succeeded, or failed (then every request is cancelled).
     */
    protected open fun onLoadComplete(isSuccess: Boolean) {
        if (isSuccess) loadState.succeed() else pageLoader.cancelAll()
    }

    /**
     * Drops the running requests and the finished load, so the next loadData loads anew.
     */
    protected open fun refreshContent() {
        taskQueue.clear()
        loadState.reset()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> addListener(holder: ListenerHolder<T>, callback: T & Any) {
        listenerRegistry.addListener(holder as ListenerHolder<Any>, callback)
    }

    override fun onLoading() {
        updateLoadingState()
        onLoadData()
    }

    override fun onLoaded() {
        updateLoadingState()
        onDataLoaded()
    }

    override fun onFailed() {
        updateLoadingState()
        showErrorView()
    }

    override fun onRefreshing(doing: Boolean) {
        onNetworkChanged(doing)
    }

    override fun onRetry() {
        loadState.reset()
        hideErrorView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initServices()
    }

    override fun onResume() {
        super.onResume()
        listenerRegistry.resumeAll()
        EventBus.getInstance().register(sessionListener)
        onPageResumed()
        loadData()
    }

    override fun onPause() {
        super.onPause()
        listenerRegistry.pauseAll()
        EventBus.getInstance().unregister(sessionListener)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        onFocusChanged(hasFocus)
    }

    override fun onDestroy() {
        taskQueue.clear()
        loadState.detach()
        super.onDestroy()
    }
}
