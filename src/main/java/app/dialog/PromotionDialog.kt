/*
 * Shows a full-screen ad image as a dialog that closes itself after a countdown. Glide loads the
 * ad image into glideTarget. When the image arrives, it is shown, an impression is tracked, and on
 * the next pre-draw a four-second countdown starts. The countdown writes the remaining seconds
 * into the upgrade button and closes the dialog when it ends. The close button, ad link, upgrade
 * button and back key (once the countdown is over) lead to a 300 ms fade whose end calls
 * dismissSuper. A failed load posts dismissRunnable instead. The dialog is built with create so
 * that onCreate finds its ad argument.
 */
package app.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.OneShotPreDrawListener
import analytics.AdEventTracker
import analytics.ButtonClickTracker
import account.AccountSession
import app.action.LoginAction
import app.action.PaymentAction
import app.action.UrlAction
import app.analytics2.AccountEvents
import app.analytics2.CallToSigningEvent
import app.ui2.ViewIds
import eventbus.EventBus
import com.bumptech.glide.Glide
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Ad
import com.belvodex.kktv.sharelibrary.library.model.User
import events.UpgradeRequestEvent
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class PromotionDialog : BaseDialog() {

    /**
     * Read from the "AD_ITEM" argument in onCreate; every later use of ad assumes onCreate already
     * ran.
     */
    private lateinit var ad: Ad
    private val tracker = AdEventTracker()
    /**
     * Registered in onResume and unregistered in onPause, so it stays registered only while the
     * dialog is resumed.
     */
    private val adSlot = ButtonClickTracker(ButtonClickTracker.Page.full_screen_ads)
    private var countdownAnimator: ValueAnimator? = null
    private var fadeAnimator: ValueAnimator? = null
    /**
     * Set only when the countdown ends normally; until then the back key is swallowed without
     * closing anything.
     */
    private var countdownFinished = false

    /**
     * Posted 100 ms after a failed image load; the isAdded check skips it if the dialog was
     * already removed, and onPause takes it off the view's queue.
     */
    private val dismissRunnable = Runnable {
        if (isAdded) {
            EventBus.instance.post(UpgradeRequestEvent())
            dismissAllowingStateLoss()
        }
    }

    /**
     * Receives the ad image. The image view, its click handler and the countdown only come alive
     * once the drawable arrives, so a failed load never shows an empty ad.
     */
    private val glideTarget = object : CustomTarget<Drawable>() {
        override fun onResourceReady(resource: Drawable, glideAnimation: Transition<in Drawable>?) {
            view?.findViewById<ImageView>(ViewIds.promoImage)?.apply {
                visibility = View.VISIBLE
                setImageDrawable(resource)
                setOnClickListener(::onActionClicked)
            }
            tracker.trackAdImpression(AdEventTracker.AdType.FULL_SCREEN)
            // The countdown waits for the next pre-draw so that it starts after the newly shown
            // image has been laid out.
            startCountdownOnDraw()
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            view?.postDelayed(dismissRunnable, 100)
        }

        // Glide calls this when the request is cleared; swapping in the placeholder stops the view
        // from keeping the released drawable.
        override fun onLoadCleared(placeholder: Drawable?) {
            view?.findViewById<ImageView>(ViewIds.promoImage)?.setImageDrawable(placeholder)
        }
    }

    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    /**
     * Stops the countdown, then fades out when the view exists and has a non-zero height. Before
     * layout there is nothing to animate, so the base class closes at once and the Glide request
     * is cleared.
     */
    override fun dismissAllowingStateLoss() {
        countdownAnimator?.cancel()
        countdownAnimator = null

        if (view != null && view?.height != 0) {
            startFadeOut()
        } else {
            super.dismissAllowingStateLoss()

            Glide.with(requireContext()).clear(glideTarget)
        }
    }

    /**
     * Closes through the base class directly, bypassing the overridden dismissAllowingStateLoss;
     * the animator listeners use this so they do not start another fade.
     */
    private fun dismissSuper() {
        super.dismissAllowingStateLoss()
    }

    private fun loadImage() {
        if (context == null) {
            return
        }
        // skipMemoryCache keeps the ad out of Glide's memory cache, while DiskCacheStrategy.ALL
        // still stores it on disk.
        Glide.with(requireContext())
            .load(ad.adImageUrl)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(glideTarget)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setup FullScreenDialog (100% width, 100% height)
        setStyle(STYLE_NO_FRAME, com.belvodex.kktv.R.style.AppTheme_FullscreenDialog_Promotion)

        // Throws if the "AD_ITEM" argument is missing; create always supplies it.
        ad = arguments?.getParcelable("AD_ITEM")!!
        tracker.withAd(ad)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.belvodex.kktv.R.layout.view_promotion_tip, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending Glide request still bound to the image view.
        view?.findViewById<ImageView>(ViewIds.promoImage)?.also {
            Glide.with(requireContext()).clear(it)
        }
    }

    override fun onPause() {
        view?.removeCallbacks(dismissRunnable)
        adSlot.unregister()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adSlot.register()
        // handle back button click
        dialog?.setOnKeyListener { _, keyCode, event -> onKeyDismiss(keyCode, event) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // close button
        view.findViewById<ImageView>(ViewIds.buttonClose)?.apply {
            // Premium or trial users get the close button, while everyone else gets the ad label
            // and upgrade button, so these three visibility checks always split the same way.
            this.visibility =
                if (AccountSession.sharedInstance.isPremiumOrTrial()) View.VISIBLE else View.GONE
        }?.setOnClickListener(::onCloseClicked)

        // remove-ad string
        view.findViewById<TextView>(ViewIds.labelAd).apply {
            visibility = if (AccountSession.sharedInstance.isPremiumOrTrial()) View.GONE else View.VISIBLE
        }

        // upgrade button
        view.findViewById<TextView>(ViewIds.buttonUpgrade)?.apply {
            visibility = if (AccountSession.sharedInstance.isPremiumOrTrial()) View.GONE else View.VISIBLE
        }?.setOnClickListener(::onUpgradeClicked)

        // link button
        view.findViewById<TextView>(ViewIds.buttonLink).also { button ->
            button.text = ad.adActionLinkText ?: button.text
            // A null or empty link hides the button; its text falls back to the layout's text when
            // adActionLinkText is null.
            button.visibility = if (ad.adActionLink.isNullOrEmpty()) View.GONE else View.VISIBLE
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse; a
            // null or empty value falls back to transparent.
            button.setBackgroundColor(
                if (ad.adActionLinkBg.isNullOrEmpty()) Color.TRANSPARENT else Color.parseColor(ad.adActionLinkBg)
            )
        }.setOnClickListener(::onActionClicked)

        // image
        loadImage()
    }

    override fun onShown() {
        // no-op
    }

    override fun onHidden() {
        // no-op
    }

    private fun onKeyDismiss(keyCode: Int, event: KeyEvent?): Boolean {
        // Lets every key other than back pass through; for back it acts only on the release, and a
        // null event counts as a release.
        if (keyCode != KeyEvent.KEYCODE_BACK || (event != null && event.action != KeyEvent.ACTION_UP)) {
            // 只攔截 back button.
            return false
        }

        // Returning true consumes the back press in both cases, so back never closes the dialog
        // through the default path.
        if (countdownFinished) {
            // 如果倒數結束, 就播淡出動畫
            startFadeOut()
        }
        // 倒數時不處理
        return true
    }

    private fun onCloseClicked(view: View) {
        dismissAllowingStateLoss()
    }

    private fun onUpgradeClicked(view: View) {
        // Guest and unknown users are sent to login first and expired users to payment. Any other
        // role gets neither, but every role reaches the fade below.
        when (AccountSession.sharedInstance.user?.role) {
            User.Role.GUEST, User.Role.UNKNOWN -> {
                // 訪客 or 未驗證, 先登入才能結帳.
                tracker.trackUpgradeButtonClicked()
                ButtonClickTracker.post(ButtonClickTracker.ButtonAction.remove_ad_to_upgrade)

                LoginAction().addCallback(
                    CallToSigningEvent().withButtonPosition(CallToSigningEvent.CallToSigningButton.UPGRADE_BUTTON_CLICKED)
                ).launchForResult(activity, LoginAction.requestCodeA)
            }
            User.Role.EXPIRED -> {
                ButtonClickTracker.post(ButtonClickTracker.ButtonAction.remove_ad_to_upgrade)
                tracker.trackUpgradeButtonClicked()

                PaymentAction().setPaymentType(AccountEvents.PageSource.UPGRADE_BUTTON_CLICKED).launch(activity)
            }
            else -> {
            }
        }
        startFadeOut()
    }

    /**
     * Opens the ad link, tracks the click and closes; the loaded image view routes its clicks here
     * too.
     */
    private fun onActionClicked(view: View) {
        UrlAction().setUrl(ad.adActionLink).onClick(view)
        tracker.trackAdClicked(AdEventTracker.AdType.FULL_SCREEN)
        dismiss()
    }

    private fun startCountdownOnDraw() {
        view?.run {
            // OneShotPreDrawListener removes itself after one call, so each image delivery starts
            // one countdown.
            OneShotPreDrawListener.add(this) {
                // Counts 4 down to 0 linearly over 4000 ms after a 500 ms delay. The int value is
                // truncated, so 1200 ms in (fraction 0.3) gives 4 - 1.2 = 2.8, shown as 2.
                val animator = ValueAnimator.ofInt(4, 0).apply {
                    startDelay = 500
                    duration = 4000
                    interpolator = LinearInterpolator()
                    addUpdateListener(::onCountdownUpdate)
                    addListener(object : AnimatorListenerAdapter() {
                        // A normal end marks the countdown finished and closes at once, with no
                        // fade.
                        override fun onAnimationEnd(animation: Animator) {
                            countdownFinished = true
                            dismissSuper()
                        }

                        override fun onAnimationCancel(animation: Animator) {
                            dismissSuper()
                        }
                    })
                    start()
                }
                // Kept so that dismissAllowingStateLoss can cancel it.
                this@PromotionDialog.countdownAnimator = animator
            }
        }
    }

    private fun onCountdownUpdate(animator: ValueAnimator) {
        // Only rewrites the text while the upgrade button is visible, which onViewCreated arranges
        // for non-premium users only.
        if (view?.findViewById<TextView>(ViewIds.buttonUpgrade)?.visibility == View.VISIBLE) {
            view?.findViewById<TextView>(ViewIds.buttonUpgrade)?.also {
                it.text = getString(
                    R.string.upgrade_to_remove_ad,
                    animator.animatedValue as Int
                )
            }
        }
    }

    private fun startFadeOut() {
        // Cancels any running fade first so that only one animator writes the view's alpha; the
        // old update listeners are removed as well.
        fadeAnimator?.cancel()
        fadeAnimator?.removeAllUpdateListeners()
        val animator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 300
            interpolator = LinearInterpolator()
            addUpdateListener(::onFadeUpdate)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // fadeOut 要在 UI thread
                    // The animation can end after the fragment was removed, so it closes only
                    // while still added.
                    if (isAdded) {
                        dismissSuper()
                    }
                }

                // A cancelled fade still closes the dialog if it is added; this happens when a
                // second fade replaces the first.
                override fun onAnimationCancel(animation: Animator) {
                    if (isAdded) {
                        dismissSuper()
                    }
                }
            })
            start()
        }
        fadeAnimator = animator
    }

    private fun onFadeUpdate(animator: ValueAnimator) {
        val alpha = animator.animatedValue as Float
        // Alpha runs linearly from 1 to 0 over 300 ms, so the view is half transparent at 150 ms.
        view?.alpha = alpha
    }

    companion object {
        /**
         * Puts the ad under "AD_ITEM", the key onCreate requires.
         */
        fun create(ad: Ad): PromotionDialog {
            return PromotionDialog().also {
                it.arguments = Bundle().apply {
                    putParcelable("AD_ITEM", ad)
                }
            }
        }
    }

}
