/*
 * Shows a full-screen rating prompt that fades in once laid out, then swaps to a thank-you or a
 * help panel depending on the first answer. Each panel view and button click is reported to
 * RatingEvents with the timing read from the arguments. Close, back and dismiss all lead into one
 * exit animation that slides the tip group down while fading it and the background. The real
 * dismissal runs only when that animation ends or is cancelled. Create the dialog through
 * newInstance so the timing argument is set.
 */
package app.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.constraintlayout.widget.Group
import app.action.UrlAction
import app.features.RatingEvents
import app.util.DateFormatter
import com.belvodex.kktv.R
import kotlin.math.max

class RatingDialog : BaseDialog() {

    /**
     * Holds whichever animator started last, the fade-in or the exit, so animateOut can cancel the
     * one still running before it starts its own.
     */
    private var animator: ValueAnimator? = null
    private lateinit var groupTip: View
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var textTitle: TextView
    private lateinit var textDescription: TextView
    private lateinit var btnClose: View
    private lateinit var btnQuestionNegative: TextView
    private lateinit var btnQuestionPositive: TextView
    private lateinit var btnHelpNegative: TextView
    private lateinit var btnGoStore: View
    private lateinit var btnQuestionGroup: Group
    private lateinit var btnHelpGroup: Group
    private val animationDuration = 200L
    private val tracker = RatingEvents()
    private val timing: RatingEvents.RatingTiming by lazy {
        // Missing arguments fall back to an empty type string passed to fromType.
        RatingEvents.RatingTiming.fromType(arguments?.getString(ARG_TIMING) ?: "")
    }

    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    override fun dismissAllowingStateLoss() {
        // A view with zero height has not been laid out, so there is nothing to animate and the
        // dialog closes at once; otherwise the exit animation does the dismissal.
        if (view != null && view!!.height != 0) {
            dismissWithAnimation()
        } else {
            super.dismissAllowingStateLoss()
        }
    }

    private fun dismissWithAnimation() {
        animateOut()
    }

    private fun dismissFromAnimation() {
        // Calls the superclass directly, because the overridden dismiss methods would start the
        // exit animation again.
        super.dismissAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_FullscreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.view_rating_dialog, container, false)
        btnQuestionGroup = root.findViewById(R.id.button_group_question)
        btnHelpGroup = root.findViewById(R.id.button_group_help)
        groupTip = root.findViewById(R.id.group_tip)
        viewSwitcher = root.findViewById(R.id.view_switcher)
        textTitle = root.findViewById(R.id.text_title)
        textDescription = root.findViewById(R.id.text_description)
        btnQuestionNegative = root.findViewById(R.id.btn_negative_question)
        btnQuestionPositive = root.findViewById(R.id.btn_positive_question)
        btnHelpNegative = root.findViewById(R.id.btn_negative_help)
        btnClose = root.findViewById(R.id.btn_close)
        btnClose.setOnClickListener { onCloseClicked(it) }
        btnGoStore = root.findViewById(R.id.btn_go_store)

        // fade in once the tip group has been laid out
        groupTip.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on the first layout pass so the fade-in starts once; later layout passes
                // would otherwise restart it.
                groupTip.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                ValueAnimator.ofFloat(0f, 1f).apply {
                    interpolator = LinearInterpolator()
                    duration = animationDuration
                    addUpdateListener { animator ->
                        (animator.animatedValue as Float).let { factor ->
                            root.background.alpha = 255f.times(factor).toInt()
                            groupTip.alpha = factor
                        }
                    }
                    start()
                    animator = this
                }
            }
        })
        btnQuestionPositive.setOnClickListener { onGreatClicked(it) }
        btnQuestionNegative.setOnClickListener { onDissatisfiedClicked(it) }

        viewSwitcher.inAnimation = AnimationUtils.loadAnimation(activity, R.anim.view_slide_in_right_250ms)
        viewSwitcher.outAnimation = AnimationUtils.loadAnimation(activity, R.anim.view_slide_out_left_250ms)
        // The question panel is the one the layout shows at creation, so its view is tracked as
        // SATISFIED here.
        tracker.trackViewed(RatingEvents.RatingTitle.SATISFIED, timing)
        return root
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume, when the dialog object exists, so back presses go through the close
        // button.
        dialog?.setOnKeyListener { dialog, keyCode, event -> // 當按下「上層鍵」
            onDialogKey(dialog, keyCode, event)
        }
    }

    private fun animateOut() {
        // Cancelling stops a running fade-in from writing alpha during the exit. If an earlier
        // exit animation is still running, cancelling it fires its cancel listener, which
        // dismisses the dialog.
        animator?.cancel()
        animator?.removeAllUpdateListeners()
        val initY = groupTip.translationY
        // endY is a quarter of the distance from the tip group's top to the bottom of the root,
        // and the duration shrinks with the distance left. For example, with root height 1000 and
        // y 600, endY is 100; with translationY already 40 the duration is 200 * 60 / 100 = 120
        // ms. max clamps a negative result to 0.
        val endY = (view!!.height - groupTip.y) / 4
        val duration = (animationDuration * ((endY - initY) / endY)).toLong()
        ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = max(duration, 0L)
            interpolator = LinearInterpolator()
            addUpdateListener { updateAnimationFrame(initY, endY, it) }
            addListener(object : AnimatorListenerAdapter() {
                // Both callbacks dismiss only while the fragment is still added to its activity.
                override fun onAnimationCancel(animation: Animator) {
                    if (isAdded) {
                        dismissFromAnimation()
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (isAdded) {
                        dismissFromAnimation()
                    }
                }
            })
            start()
            animator = this
        }
    }

    private fun updateAnimationFrame(initY: Float, endY: Float, animation: ValueAnimator) {
        (animation.animatedValue as Float).let { animatedValue ->
            view?.background?.alpha = (255f * (1 - animatedValue)).toInt()
            groupTip.alpha = 1 - animatedValue
            groupTip.translationY = (initY + animatedValue * (endY - initY))
        }
    }

    private fun onCloseClicked(view: View) {
        tracker.trackClicked(RatingEvents.RatingTitle.SATISFIED, timing, RatingEvents.RatingButton.CLOSE)
        dismissWithAnimation()
    }

    private fun onGreatClicked(view: View) {
        tracker.trackClicked(RatingEvents.RatingTitle.SATISFIED, timing, RatingEvents.RatingButton.GREAT)
        showThankYouState()
    }

    private fun onDissatisfiedClicked(view: View) {
        tracker.trackClicked(RatingEvents.RatingTitle.SATISFIED, timing, RatingEvents.RatingButton.DISSATISFIED)
        showHelpState()
    }

    private fun onDialogKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent?): Boolean {
        // Only key-up or a null event is handled, so one press clicks close once. The click runs
        // whichever close listener the current panel installed, so the matching CLOSE event is
        // tracked.
        if (keyCode == KeyEvent.KEYCODE_BACK && (event == null || event.action == KeyEvent.ACTION_UP)) {
            btnClose.performClick()
            return true
        }
        return false
    }

    private fun showHelpState() {
        tracker.trackViewed(RatingEvents.RatingTitle.HELP, timing)
        textTitle.text = getString(R.string.rating_need_helper)
        textDescription.text = getString(R.string.rating_need_helper_description)
        btnQuestionGroup.visibility = View.GONE
        btnHelpGroup.visibility = View.VISIBLE
        btnHelpNegative.setOnClickListener { onFaqClicked(it) }
        // Close is rebound so its click is tracked under the help panel now shown.
        btnClose.setOnClickListener { onHelpCloseClicked(it) }
        (viewSwitcher.getChildAt(1) as ImageView).setImageResource(R.drawable.img_rating_dialog_unsatisfy)
        viewSwitcher.displayedChild = 1
    }

    private fun onFaqClicked(view: View) {
        tracker.trackClicked(RatingEvents.RatingTitle.HELP, timing, RatingEvents.RatingButton.FAQ)
        UrlAction().setUrl("https://helpcenter.example/hc/zh-tw").onClick(view)
        // Dismissed without the exit animation right after the link action runs.
        super.dismissAllowingStateLoss()
    }

    private fun onHelpCloseClicked(view: View) {
        tracker.trackClicked(RatingEvents.RatingTitle.HELP, timing, RatingEvents.RatingButton.CLOSE)
        dismissWithAnimation()
    }

    private fun showThankYouState() {
        tracker.trackViewed(RatingEvents.RatingTitle.THANK_YOU, timing)
        textTitle.text = getString(R.string.rating_thanks)
        textDescription.text = getString(R.string.rating_thanks_description)
        btnQuestionGroup.visibility = View.GONE
        btnGoStore.visibility = View.VISIBLE
        btnGoStore.setOnClickListener { onRateClicked(it) }
        // Close is rebound so its click is tracked under the thank-you panel.
        btnClose.setOnClickListener { onThankYouCloseClicked(it) }
        (viewSwitcher.getChildAt(1) as ImageView).setImageResource(R.drawable.img_rating_dialog_satisfy)
        viewSwitcher.displayedChild = 1
    }

    private fun onRateClicked(view: View) {
        tracker.trackClicked(RatingEvents.RatingTitle.HELP, timing, RatingEvents.RatingButton.RATING)
        // The callback handed to launchReview dismisses without the exit animation.
        DateFormatter.launchReview(activity) { super.dismissAllowingStateLoss() }
    }

    private fun onThankYouCloseClicked(view: View) {
        tracker.trackClicked(RatingEvents.RatingTitle.THANK_YOU, timing, RatingEvents.RatingButton.CLOSE)
        dismissWithAnimation()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHidden() {
    }

    override fun onShown() {
    }

    companion object {
        private const val ARG_TIMING = "TIMING"

        /**
         * Stores only the timing's type string, which the lazy timing property turns back into a
         * RatingTiming through fromType.
         */
        fun newInstance(timing: RatingEvents.RatingTiming): RatingDialog {
            return RatingDialog().apply {
                val args = Bundle()
                args.putString(ARG_TIMING, timing.type)
                arguments = args
            }
        }
    }
}
