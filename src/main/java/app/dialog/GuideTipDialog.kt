/*
 * Shows a full-screen tip that asks the user to sign up, or to upgrade when the account role is
 * EXPIRED, and reports views and clicks through DialogueEvents. onCreateView inflates the layout,
 * picks the image and guideType, wires both buttons and schedules a fade-in that starts after the
 * first layout pass. onViewCreated then reports the view using that guideType. Each dismiss
 * request goes through dismissAllowingStateLoss, which plays a slide-and-fade exit once the view
 * has a height and otherwise closes at once. The upgrade or sign-up button calls the base dismiss
 * directly and skips the exit animation.
 */
package app.dialog

import account.AccountSession
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import analytics.ButtonClickTracker
import app.action.EventAction
import app.action.LoginAction
import app.analytics2.AccountEvents
import app.analytics2.CallToSigningEvent
import app.features.DialogueEvents
import app.features.DialogueEvents.DialogueTitle
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.User
import eventbus.EventBus

class GuideTipDialog : BaseDialog() {
    companion object Factory {
        /**
         * Stores the flag in the arguments bundle so it survives fragment recreation; isAtPlayer
         * reads it back lazily.
         */
        fun newInstance(isAtPlayer: Boolean): GuideTipDialog {
            val guideTipDialog = GuideTipDialog()
            val bundle = Bundle()
            bundle.putBoolean("ARG_IS_AT_PLAYER", isAtPlayer)
            guideTipDialog.arguments = bundle
            return guideTipDialog
        }
    }

    /**
     * Empty event type posted on the EventBus when the continue button is pressed while the dialog
     * is at the player.
     */
    open class Placeholder

    private lateinit var groupTip: View
    private lateinit var btnContinue: View
    private lateinit var btnAction: TextView
    private lateinit var bgImage: ImageView

    /**
     * Holds the current entrance or exit animator so animateDismiss can cancel it before starting
     * the exit.
     */
    private var animator: ValueAnimator? = null
    private val animDuration = 200L

    private lateinit var signUpGuideTracking: DialogueEvents
    private var guideType: DialogueTitle = DialogueTitle.UNKNOWN

    /**
     * Defaults to true when the dialog has no arguments, so button text and tracking then follow
     * the player case.
     */
    private val isAtPlayer: Boolean by lazy {
        arguments?.getBoolean("ARG_IS_AT_PLAYER") ?: true
    }

    /**
     * Sends a plain dismiss through the animated path as well.
     */
    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    override fun dismissAllowingStateLoss() {
        // A missing view, or one not yet laid out (height 0), has nothing to animate, and
        // animateDismiss needs a non-null view height, so the dialog closes at once.
        if (view == null || view?.height == 0) {
            super.dismissAllowingStateLoss()
            return
        }

        animateDismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_FRAME, R.style.AppTheme_FullscreenDialog)

        signUpGuideTracking = DialogueEvents()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val self = this
        val user = AccountSession.getInstance().user
        // A null user counts as not expired, so it gets a sign-up image and the login flow.
        val isExpired = user?.role == User.Role.EXPIRED

        val rootView = inflater.inflate(R.layout.view_guide_tip, container, false)

        groupTip = rootView.findViewById(R.id.group_tip)

        btnContinue = rootView.findViewById<TextView>(R.id.btn_continue).also {
            // Text and tracked button depend on where the dialog was opened: continue watching at
            // the player, otherwise a plain acknowledgement.
            it.text = getString(if (isAtPlayer) R.string.continue_watching else R.string.got_it)
            it.setOnClickListener {
                if (isAtPlayer) {
                    EventBus.getInstance().post(Placeholder())
                }
                signUpGuideTracking.trackClicked(
                    self.guideType,
                    getTrackingType(),
                    if (isAtPlayer) DialogueEvents.DialogueButton.CONTINUE_WATCH else DialogueEvents.DialogueButton.LEAVE_PLAYER
                )

                animateDismiss()
            }
        }

        btnAction = rootView.findViewById<TextView>(R.id.btn_action).apply {
            text = getString(R.string.account_right_upgrade_content)
            setOnClickListener {
                if (isExpired) {
                    ButtonClickTracker.post(ButtonClickTracker.ButtonAction.pause_to_upgrade)

                    EventAction()
                        .setEventType(AccountEvents.PageSource.PLAYER)
                        .launch(context)
                } else {
                    ButtonClickTracker.post(ButtonClickTracker.ButtonAction.pause_to_sign_up)

                    LoginAction()
                        .addCallback(CallToSigningEvent().withButtonPosition(CallToSigningEvent.CallToSigningButton.EXPIRE_SOON))
                        .launch(activity)

                    signUpGuideTracking.trackClicked(
                        self.guideType,
                        getTrackingType(),
                        DialogueEvents.DialogueButton.REGISTER
                    )
                }

                // Uses the base dismiss, so this path closes without the exit animation, unlike
                // the continue button.
                super.dismissAllowingStateLoss()
            }
        }

        bgImage = rootView.findViewById<ImageView>(R.id.image).apply {
            val candidates = arrayListOf(
                R.drawable.img_ex_increase_register_001,
                R.drawable.img_ex_increase_register_002,
                R.drawable.img_ex_increase_register_003
            )

            val randomRes = candidates.random()

            // Expired users always get the upgrade image; everyone else gets one of the three
            // sign-up images at random.
            val targetRes = if (isExpired)
                R.drawable.img_increase_upgrade_001
            else
                randomRes

            setImageResource(targetRes)

            // guideType comes from the random pick even when the upgrade image is shown; if the
            // second candidate (index 1) was drawn, guideType is DialogueTitle.values()[2].
            guideType = DialogueEvents.DialogueTitle.values()[candidates.indexOf(randomRes) + 1]
        }


        // Waits for the first layout so the tip group has its final size; the listener removes
        // itself so the fade runs once, raising background alpha from 0 to 255 and tip alpha from
        // 0 to 1 over 200 ms.
        groupTip.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                groupTip.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                animator = ValueAnimator.ofFloat(0f, 1f).apply {
                    interpolator = LinearInterpolator()
                    duration = animDuration
                    addUpdateListener {
                        val fraction = it.animatedValue as Float
                        rootView.background.alpha = (255f * fraction).toInt()
                        groupTip.alpha = fraction
                    }

                    start()
                }
            }
        })

        return rootView
    }

    override fun onResume() {
        super.onResume()

        // Consumes the back key on key-up, or when no event is given, so back does not close the
        // dialog; back key-down returns false and passes through.
        dialog?.setOnKeyListener { _, keyCode, event ->
            return@setOnKeyListener keyCode == KeyEvent.KEYCODE_BACK && (event == null || event.action == KeyEvent.ACTION_UP)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after onCreateView has set guideType, so the view event carries the chosen title.
        signUpGuideTracking.trackViewed(guideType, getTrackingType())
    }

    override fun onShown() {
    }

    override fun onHidden() {
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    private fun getTrackingType(): DialogueEvents.DialogueTiming {
        return if (isAtPlayer) DialogueEvents.DialogueTiming.PAUSE else DialogueEvents.DialogueTiming.LEAVE
    }

    private fun animateDismiss() {
        // Stops the fade-in or an earlier exit first; cancelling an earlier exit animator fires
        // its cancel listener, which closes the dialog.
        animator?.cancel()
        animator?.removeAllUpdateListeners()

        val tY = groupTip.translationY
        val end = view?.height!!.toFloat()
        // The exit target is a quarter of the distance from the tip's top to the bottom of the
        // root view; for a 2000 px view with the tip at y 400, tYEnd is 400.
        val tYEnd = (end - groupTip.y) / 4

        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // Scales the 200 ms duration by the share of distance still to travel: with tYEnd 400
            // and translationY 0 it lasts 200 ms, with translationY 200 it would last 100 ms; the
            // coercion keeps it non-negative when the tip is already past the target.
            val duration = ((animDuration * ((tYEnd - tY) / tYEnd)).toLong())
                .coerceAtLeast(0)
            setDuration(duration)

            interpolator = LinearInterpolator()
            addUpdateListener {
                val fraction = it.animatedValue as Float
                view?.background?.alpha = (255f * (1 - fraction)).toInt()
                groupTip.alpha = 1 - fraction
                groupTip.translationY = tY + (tYEnd - tY) * fraction
            }
            // Both end and cancel close the dialog through the base dismiss, so the animated
            // override is not entered again.
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    super@GuideTipDialog.dismissAllowingStateLoss()
                }

                override fun onAnimationEnd(animation: Animator) {
                    super@GuideTipDialog.dismissAllowingStateLoss()
                }
            })

            start()
        }
    }
}
