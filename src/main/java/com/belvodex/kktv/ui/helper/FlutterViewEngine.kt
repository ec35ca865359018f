package com.belvodex.kktv.ui.helper

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine

/**
 * Joins a (cached) FlutterEngine to the activity and the FlutterView that show it. The view is
 * attached to the engine only while both the activity and the view are there, and detached when
 * either goes, so one engine serves one screen at a time and outlives it.
 */
class FlutterViewEngine(val engine: FlutterEngine) {
    private var activity: Activity? = null
    private var flutterView: FlutterView? = null

    fun attachToActivity(activity: Activity) {
        this.activity = activity
        hookActivityAndView()
    }

    fun detachActivity() {
        unhookActivityAndView()
        activity = null
    }

    fun attachFlutterView(flutterView: FlutterView) {
        this.flutterView = flutterView
        hookActivityAndView()
    }

    fun detachFlutterView() {
        unhookActivityAndView()
        flutterView = null
    }

    /**
     * The engine's plugins would get these; the embedding stand-in runs no plugins, so there is no
     * one to hand them to.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}

    fun onUserLeaveHint() {}

    private fun hookActivityAndView() {
        if (activity != null) {
            flutterView?.attachToFlutterEngine(engine)
        }
    }

    private fun unhookActivityAndView() {
        flutterView?.detachFromFlutterEngine()
    }
}
