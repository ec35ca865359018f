/*
 * Implements a four-digit passcode keypad overlay. Digit keys fill four digit views left to right,
 * delete clears back from the cursor, and confirm hands the joined code to a listener. One count
 * of entered digits decides which digit view is written, which one is highlighted as selected and
 * whether confirm is enabled. The host reports a rejected code with showError; the next keypad tap
 * clears that failed state and the old digits before acting. The back button resets the pad, calls
 * the listener's onCancel and hides the view.
 */
package com.belvodex.kktv.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.belvodex.kktv.R
import app.text.SpannableTextBuilder
import ui.components.CustomTabsLauncher
import eventbus.EventBus

class ChildLockView : ConstraintLayout {
    private lateinit var digit1: TextView
    private lateinit var digit2: TextView
    private lateinit var digit3: TextView
    private lateinit var digit4: TextView
    private lateinit var confirmButton: TextView
    private lateinit var wrongCodeLabel: TextView

    /**
     * Set by showError and cleared on the next keypad tap, which then calls reset so that tap
     * starts a fresh code from the first digit.
     */
    private var errorShown: Boolean = false
    private var actionListener: ChildLockActionListener? = null

    /**
     * Host callbacks: onCodeEntered gets the four joined digits on confirm, and onCancel fires
     * from the back button after the pad has been reset.
     */
    interface ChildLockActionListener {

        fun onCodeEntered(code: String)
        fun onCancel()
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.view_child_lock, this, true)

        // delete button
        findViewById<View>(R.id.button_delete)
            ?.setOnClickListener(keypadListener)
        // confirm button
        confirmButton = findViewById(R.id.button_confirm)
        // keypadListener is declared at the bottom of the class, but as a property initializer it
        // runs before this secondary constructor body, so it is already set here.
        confirmButton.setOnClickListener(keypadListener)
        // default disable
        confirmButton.isEnabled = false
        confirmButton.alpha = 1.0f
        // back button
        findViewById<View>(R.id.button_back)?.setOnClickListener {
            // Resetting before hiding means a reopened pad starts empty.
            reset()
            actionListener?.onCancel()
            this.visibility = View.GONE
        }

        // description label: last 8 characters highlighted, click opens the child lock page
        val labelDesc: TextView = findViewById(R.id.label_description)
        labelDesc.apply {
            // The start index comes from the text the layout gave the label, e.g. a 30-character
            // label highlights indices 22 to 29; a click on the label does not touch the entered
            // code.
            text = SpannableTextBuilder.build(
                context, labelDesc.text.toString(),
                R.color.accent_01, labelDesc.textSize.toInt(), labelDesc.text.length - 8,
                8
            )
        }

        labelDesc.setOnClickListener {
            EventBus.getDefault()
                .post(
                    CustomTabsLauncher.LaunchUrlEvent(
                        context.getString(R.string.pair_host) + "auth/logout?redirect=/login?redirectUrl=/child-lock"
                    )
                )
        }
        // show or hide wrong code label
        wrongCodeLabel = findViewById(R.id.label_wrong_code)
        // INVISIBLE rather than GONE keeps the label's space reserved, so showing an error does
        // not shift the layout.
        wrongCodeLabel.visibility = View.INVISIBLE
        // code pad
        val codePad = findViewById<ViewGroup>(R.id.flex_layout)
        codePad.let {
            // Every child of the pad gets the shared listener; any child whose id is not delete or
            // confirm is treated as a digit key, so it must be a TextView, because the listener
            // casts it and copies its text.
            for (i: Int in 0 until it.childCount) {
                it.getChildAt(i).setOnClickListener(keypadListener)
            }
        }

        // code digits
        this.digit1 = findViewById(R.id.input_text_1)
        this.digit2 = findViewById(R.id.input_text_2)
        this.digit3 = findViewById(R.id.input_text_3)
        this.digit4 = findViewById(R.id.input_text_4)
        // Runs once all four digit views exist: with nothing entered it selects the first digit
        // and disables confirm.
        refreshDigits()

        // prevent click through to other views
        this.setOnClickListener { }
    }

    /**
     * Get 4 digits pass code.
     */
    private fun getCode(): String {
        // Empty slots add nothing, e.g. with three digits entered this returns a 3-character
        // string.
        return "${this.digit1.text}${this.digit2.text}${this.digit3.text}${this.digit4.text}"
    }

    inner class KeypadClickListener : OnClickListener {
        override fun onClick(v: View) {
            // After an error, any key first clears the failed backgrounds, the old digits and the
            // error label, and is then handled against an empty pad.
            if (errorShown) {
                errorShown = false
                // reset error state
                reset()
            }

            when (v.id) {
                R.id.button_delete -> {
                    // delete number
                    if (enteredCount > 0) {
                        // The guard keeps the count at zero when delete is pressed on an empty
                        // pad.
                        enteredCount--
                    }
                    // Clears every slot from the new count upward, e.g. a count of 3 becomes 2 and
                    // digits 3 and 4 are emptied; on an empty pad all four are cleared.
                    for (i: Int in enteredCount until 4) {
                        digitViewAt(i)?.text = ""
                    }
                    refreshDigits()
                }
                R.id.button_confirm -> {
                    // confirm pass code
                    val code = getCode()
                    // The code is not cleared here; it stays until the host calls reset or
                    // showError or the user deletes digits.
                    if (code.length == 4) {
                        actionListener?.onCodeEntered(code)
                    }
                }
                else -> {
                    // insert number
                    val inserted = (v as TextView).text
                    // Writes at the current count before incrementing; once four digits are
                    // entered, digitViewAt(4) returns null, so further digit keys change nothing.
                    digitViewAt(enteredCount)?.text = inserted
                    if (enteredCount < 4) {
                        enteredCount++
                    }
                    refreshDigits()
                }
            }
        }
    }

    /**
     * Restores the normal selector background on all digits, undoing the failed shape set by
     * showError.
     */
    private fun resetBackgrounds() {
        digit1.setBackgroundResource(R.drawable.selector_code_bg)
        digit2.setBackgroundResource(R.drawable.selector_code_bg)
        digit3.setBackgroundResource(R.drawable.selector_code_bg)
        digit4.setBackgroundResource(R.drawable.selector_code_bg)
    }

    /**
     * Number of digits entered, from 0 to 4; it is also the index of the next digit view to fill.
     */
    private var enteredCount: Int = 0

    /**
     * Returns null outside 0 to 3, so callers can write one past the last slot without error.
     */
    private fun digitViewAt(index: Int): TextView? {
        return when (index) {
            0 -> digit1
            1 -> digit2
            2 -> digit3
            3 -> digit4
            else -> null
        }
    }

    private fun refreshDigits() {
        // The selected state marks the next slot to fill; at a count of 4 no digit is selected.
        digit1.isSelected = enteredCount == 0
        digit2.isSelected = enteredCount == 1
        digit3.isSelected = enteredCount == 2
        digit4.isSelected = enteredCount == 3

        // check confirm enabled
        val confirmAble = enteredCount > 3
        confirmButton.isEnabled = confirmAble
        confirmButton.alpha = if (confirmAble) 1.0f else 0.3f
    }

    fun showError(errorText: String) {
        // Clears the entered digits first, so after a rejected code the pad is empty while the
        // failed backgrounds and message show.
        reset()

        wrongCodeLabel.visibility = View.VISIBLE
        errorShown = true
        wrongCodeLabel.text = errorText
        digit1.setBackgroundResource(R.drawable.shape_code_failed)
        digit2.setBackgroundResource(R.drawable.shape_code_failed)
        digit3.setBackgroundResource(R.drawable.shape_code_failed)
        digit4.setBackgroundResource(R.drawable.shape_code_failed)
    }

    /**
     * Returns the pad to its starting state: count zero, blank digits, hidden error label and
     * normal backgrounds; refreshDigits then sets confirm's final enabled state and alpha.
     */
    fun reset() {
        enteredCount = 0

        this.digit1.text = ""
        this.digit2.text = ""
        this.digit3.text = ""
        this.digit4.text = ""
        wrongCodeLabel.visibility = View.INVISIBLE

        confirmButton.isEnabled = false
        confirmButton.alpha = 1.0f
        this.resetBackgrounds()
        refreshDigits()
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    fun setOnActionListener(onActionListener: ChildLockActionListener) {
        actionListener = onActionListener
    }

    private val keypadListener = KeypadClickListener()
}
