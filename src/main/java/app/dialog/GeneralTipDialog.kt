/*
 * Shows a full-screen tip dialog built from an AlertConfig passed as a fragment argument, with an
 * optional title, an HTML description whose links are not underlined, and confirm, cancel and
 * close controls. newInstance stores the config, onCreate reads it back, and onCreateView uses it
 * to decide which views are visible, their colours and which click handlers are attached. After
 * the first layout pass, a 200 ms entrance animation fades in the root background and the tip
 * group. Every dismissal goes through dismissAllowingStateLoss or animateOrDismiss, which either
 * close at once or start the exit animation that fades and slides the group down. The single
 * `animator` field is shared by the entrance and exit animations.
 */
package app.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import app.action.NoOpTarget
import app.alert.AlertConfig

import com.belvodex.kktv.R

import kotlin.math.max

class GeneralTipDialog : BaseDialog() {

    private lateinit var groupTip: View
    private lateinit var textConfirm: TextView
    private lateinit var textCancel: TextView
    private lateinit var textDescription: TextView
    private lateinit var textTitle: TextView
    private lateinit var btnClose: View
    /**
     * Read in onCreate and null until then; every view and handler setting below depends on it.
     */
    private var launcher: AlertConfig? = null
    /**
     * Length of the entrance fade, and the longest the exit animation can run.
     */
    private val animDuration = 200L

    companion object {
        fun newInstance(launcher: AlertConfig): GeneralTipDialog = GeneralTipDialog().apply {
            arguments = Bundle().apply {
                // The key is the class's simple name, and onCreate must use the same key to read
                // the config back.
                putParcelable(AlertConfig::class.java.simpleName, launcher)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_FullscreenDialog)
        launcher = arguments?.getParcelable(AlertConfig::class.java.simpleName)
    }

    override fun onShown() {
    }

    override fun onHidden() {
    }

    override fun onResume() {
        super.onResume()
        dialog?.setOnKeyListener { _, i, keyEvent -> onDialogKey(i, keyEvent) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.view_general_tip, container, false)
        // Tapping anywhere on the root view counts as a cancel only when the config is cancelable.
        if (launcher?.cancelable == true) layout.setOnClickListener(::onTipClick)
        btnClose = layout.findViewById(R.id.btn_close)
        textConfirm = layout.findViewById(R.id.text_tip_confirm)
        textCancel = layout.findViewById(R.id.text_tip_cancel)
        textDescription = layout.findViewById(R.id.text_description)
        textTitle = layout.findViewById(R.id.text_title)

        val group = layout.findViewById<View>(R.id.group_tip)
        // A `theme` value of -1 leaves the group's minimum height as the layout set it.
        launcher?.theme?.let { if (it != -1) group.minimumHeight = it }
        groupTip = group
        val splitLine = layout.findViewById<View>(R.id.split_lint)

        textTitle.visibility = if (launcher?.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        textConfirm.visibility = if (launcher?.confirmText.isNullOrEmpty()) View.GONE else View.VISIBLE
        textCancel.visibility = if (launcher?.cancelText.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The divider is hidden only when both button texts are empty, so it stays visible if just
        // one button shows.
        splitLine.visibility =
            if (launcher?.cancelText.isNullOrEmpty() && launcher?.confirmText.isNullOrEmpty()) View.GONE else View.VISIBLE

        textConfirm.text = launcher?.confirmText
        textCancel.text = launcher?.cancelText
        // LinkMovementMethod makes the links in the description clickable, and the transparent
        // highlight hides the colour flash when one is pressed.
        textDescription.movementMethod = LinkMovementMethod.getInstance()
        textDescription.highlightColor = Color.TRANSPARENT

        val spanned: Spanned?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(launcher?.description, Html.FROM_HTML_MODE_LEGACY)
        } else {
            spanned = Html.fromHtml(launcher?.description)
        }
        textDescription.text = spanned
        // Runs after the text is set, because it rewrites the spans of the text the view currently
        // holds.
        linkifyUrls(textDescription)

        layout.findViewById<View>(R.id.bottom_background).apply {
            // A `layout` value of 0 keeps the layout's own bottom background.
            if (launcher?.layout != 0) {
                setBackgroundResource(launcher!!.layout)
            }
        }
        // An `iconRes` value of 0 keeps the confirm text's default colour.
        if (launcher?.iconRes != 0) {
            textConfirm.setTextColor(ContextCompat.getColor(activity!!, launcher!!.iconRes))
        }

        textTitle.text = launcher?.title
        textConfirm.setOnClickListener(::onConfirmClick)
        textCancel.setOnClickListener(::onCancelClick)
        groupTip.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so the entrance animation runs
                // once and not on every later relayout.
                groupTip.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                animator = ValueAnimator.ofFloat(0f, 1f).apply {
                    interpolator = LinearInterpolator()
                    duration = animDuration
                    addUpdateListener { animation ->
                        val fraction = animation.animatedValue as Float
                        // The alpha is scaled to 0..255 for the drawable, for example a fraction
                        // of 0.5 gives 127.
                        layout.background.alpha = (255 * fraction).toInt()
                        groupTip.alpha = fraction
                    }

                    start()
                }
            }
        })
        // The close button is shown only when closeOnBack is true.
        btnClose.visibility = if (launcher?.closeOnBack == true) View.VISIBLE else View.GONE
        btnClose.setOnClickListener(::onCloseClick)
        return layout
    }

    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    override fun dismissAllowingStateLoss() {
        // A view that is missing or has not been laid out (height 0) gives no base for the exit
        // slide, so it closes at once.
        if (view != null && view?.height != 0) {
            animateOrDismiss()
        } else {
            super.dismissAllowingStateLoss()
        }

    }

    private fun onTipClick(view: View) {
        animateOrDismiss()
        launcher?.cancelAction?.launch(activity)
    }

    private fun onConfirmClick(view: View) {
        launcher?.positiveAction?.launch(activity)
        // Only a NoOpTarget action gets the exit animation; any other action closes the dialog at
        // once, calling super so this class's override is skipped.
        if (launcher?.positiveAction is NoOpTarget) animateOrDismiss() else super.dismissAllowingStateLoss()
    }

    private fun onCancelClick(view: View) {
        launcher?.negativeAction?.launch(activity)
        if (launcher?.negativeAction is NoOpTarget) animateOrDismiss() else super.dismissAllowingStateLoss()
    }

    private fun onCloseClick(view: View) {
        animateOrDismiss()
        launcher?.cancelAction?.launch(activity)
    }

    private var animator: ValueAnimator? = null

    /**
     * Runs the exit animation only when closeOnAction is set; otherwise the dialog closes at
     * once. Every cancel, close, back and no-op button path comes through here.
     */
    private fun animateOrDismiss() {
        if (launcher?.closeOnAction!!) {
            startExitAnimation()
        } else {
            super.dismissAllowingStateLoss()
        }

    }

    private fun startExitAnimation() {
        val dialogView = view

        // Cancelling stops a running entrance fade. If an exit animation is already running,
        // cancelling it fires its cancel listener, which dismisses at once.
        animator?.cancel()
        animator?.removeAllUpdateListeners()
        val startY = groupTip.translationY
        val endY = dialogView!!.height.toFloat()

        // h is a quarter of the distance from the group's top to the bottom of the dialog view,
        // and it becomes the slide's end translation.
        val h = (endY - groupTip.y) / 4
        // The share of the slide still to go sets the duration. With a view height of 1000, a
        // group y of 600 and translationY 0, h is 100, startAlpha is 1 and the exit takes the full
        // 200 ms.
        val startAlpha = (h - startY) / h
        // If the group has already moved past h, startAlpha is negative, and the clamp turns that
        // into a 0 ms animation.
        val duration = max((animDuration * startAlpha).toLong(), 0L)

        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            setDuration(duration)
            interpolator = LinearInterpolator()
            addUpdateListener { updateExitFrame(startY, h, it) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The isAdded check skips the dismissal when the fragment is no longer
                    // attached.
                    if (isAdded) super@GeneralTipDialog.dismissAllowingStateLoss()
                }

                override fun onAnimationCancel(animation: Animator) {
                    if (isAdded) super@GeneralTipDialog.dismissAllowingStateLoss()
                }
            })

            start()
        }
    }

    /**
     * endY receives h from startExitAnimation. The group slides from startY to h while the
     * background alpha falls from 255 to 0 and the group fades out.
     */
    private fun updateExitFrame(startY: Float, endY: Float, animation: ValueAnimator) {
        val factor = animation.animatedValue as Float
        view?.background?.alpha = ((1 - factor) * 255f).toInt()
        groupTip.alpha = 1 - factor
        groupTip.translationY = startY + (endY - startY) * factor
    }

    private fun onDialogKey(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the up event (or a null event) is handled, and returning true keeps the dialog's
        // default back handling from running. A non-cancelable dialog therefore ignores Back.
        if (keyCode == KeyEvent.KEYCODE_BACK && (event == null || event.action == KeyEvent.ACTION_UP)) {
            if (launcher?.cancelable == true) {
                animateOrDismiss()
                launcher?.cancelAction?.launch(activity)
            }

            return true
        }

        return false
    }

    /**
     * Replaces each URLSpan with a NoUnderlineUrlSpan over the same range, keeping its URL. Text
     * with no links is set back unchanged.
     */
    private fun linkifyUrls(tv: TextView) {
        val text = tv.text
        val spannable = SpannableString(text)
        val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)

        for (old in spans) {
            val start = spannable.getSpanStart(old)
            val end = spannable.getSpanEnd(old)
            spannable.removeSpan(old)

            val url = old.url
            val urlSpan = NoUnderlineUrlSpan(url)

            spannable.setSpan(urlSpan, start, end, 0)
        }

        tv.text = spannable
    }

    /**
     * Keeps URLSpan's colour and click handling and turns off only the underline.
     */
    private inner class NoUnderlineUrlSpan(url: String) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }


}
