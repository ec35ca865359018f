/*
 * Bobs a view up and down through translationY until the first setFloating(true) turns the effect
 * off for good by saving false under "isFloating" in its own preferences. From then on the view
 * rests 10dp up, reached by a short settle animation, and later setFloating(false) calls no longer
 * start the loop. As a lifecycle observer, it stops both animators on pause and finishes an
 * interrupted settle on resume.
 */
package com.belvodex.kktv.ui.helper

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.pip.DpUtils as DpConverter
import kotlin.math.abs

/**
 * 免費影片 Tab 浮動動畫管理
 */
class FreeTabFloatingHelper(private val animateView: View): LifecycleEventObserver {
    private var floating: Boolean = false
    private val smallOffset = DpConverter.dpToPx(2, animateView.context).toFloat()
    private val largeOffset = DpConverter.dpToPx(8, animateView.context).toFloat()
    private val restOffset = DpConverter.dpToPx(10, animateView.context).toFloat()
    private val preferences = animateView.context.getSharedPreferences(
        "free_tab_floating", Context.MODE_PRIVATE)

    private var loopAnimator: Animator? = null
    private var settleAnimator: Animator? = null

    init {
        // Starts at the loop's low point, 2dp up, while the saved flag is absent or true;
        // otherwise it starts already at rest, 10dp up.
        animateView.translationY = -if (readFloatingPref()) smallOffset else restOffset
    }

    private fun startFloating() {
        cancelAnimations()

        // Loops between 2dp and 8dp up, 500ms each way, reversing until cancelAnimations is
        // called.
        val animator = ObjectAnimator.ofFloat(animateView, "translationY", -smallOffset, -largeOffset)
        animator.duration = 500
        animator.interpolator = DecelerateInterpolator(1.5f)
        animator.repeatMode = ObjectAnimator.REVERSE
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.start()

        loopAnimator = animator
    }

    private fun settleToRest() {
        settleAnimator?.cancel()

        // Starts from the current translation, because the loop may have been cancelled partway
        // through.
        val animator = ObjectAnimator.ofFloat(animateView, "translationY", animateView.translationY, -restOffset)
        val delta1 = abs(restOffset) - abs(animateView.translationY)
        val delta2 = abs(restOffset) - abs(smallOffset)

        // Duration scales with the remaining distance relative to the 8dp span from the loop's low
        // point to rest: from 8dp up, 2 of 8 gives 125ms, and from 2dp up it gives 500ms.
        animator.duration = (500 * (delta1 / delta2)).toLong()
        animator.start()

        settleAnimator = animator
    }

    private fun isAnimating(): Boolean {
        return loopAnimator?.isRunning == true
    }

    private fun readFloatingPref(): Boolean {
        return preferences.getBoolean("isFloating", true)
    }

    private fun isNotAtRest(): Boolean {
        // Exact float comparison, so any position other than exactly 10dp up, including
        // mid-settle, counts as not at rest.
        return animateView.translationY != -restOffset
    }

    private fun cancelAnimations() {
        loopAnimator?.removeAllListeners()
        // Stops only the loop; a running settle animator is left to finish.
        loopAnimator?.cancel()
    }

    /**
     * setFloating(true)
     * 1. 記錄狀態
     * 2. 關閉動畫
     * 3. 若不在靜止位置，執行沈降
     *
     * setFloating(false)
     * 1. 若動畫執行中，不處理
     * 2. 若記錄為需浮動，觸發動畫
     */
    fun setFloating(floating: Boolean) {
        this.floating = floating

        when {
            floating -> {
                preferences.edit { putBoolean("isFloating", false) }
                cancelAnimations()

                if (isNotAtRest()) {
                    settleToRest()
                }
            }
            // Reached only for setFloating(false); a loop that is already running is left alone
            // rather than restarted.
            !isAnimating() -> {
                if (readFloatingPref()) {
                    startFloating()
                }
            }
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when(event) {
            Lifecycle.Event.ON_RESUME -> {
                // Resumes a settle that the pause handler cancelled partway.
                if (floating && isNotAtRest()) {
                    settleToRest()
                }
            }
            Lifecycle.Event.ON_PAUSE -> {
                cancelAnimations()
                settleAnimator?.cancel()
            }
            else ->  {
                // do nothing
            }
        }
    }
}
