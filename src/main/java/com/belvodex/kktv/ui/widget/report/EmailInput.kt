/*
 * Wraps the reply-address field. init prefills it from the signed-in account, or leaves it empty.
 * A watcher then switches the description between help and warning text and reports the length.
 */
package com.belvodex.kktv.ui.widget.report

import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.widget.EditText
import android.widget.TextView
import account.AccountSession
import com.belvodex.kktv.R
import listener.ListenerHolder

/**
 * The address the reply goes to: the account's email to begin with; the description turns into a
 * warning while the text is not an email address.
 */
class EmailInput(
    private val editText: EditText,
    private val description: TextView
) : ListenerHolder<EmailInput.OnEmailChangedListener>() {

    interface OnEmailChangedListener {
        fun onEmailChanged(length: Int)
    }

    fun init() {
        // The text is set before the watcher is added, so the prefill does not trigger it.
        editText.setText(AccountSession.sharedInstance.user?.email ?: "")
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                description.setText(
                    if (isValid() || s.isEmpty()) R.string.report_email_description else R.string.report_email_invalid
                )
                // The length passed on is untrimmed.
                listener?.onEmailChanged(s.length)
            }
        })
    }

    fun getEmail(): String = editText.text.toString().trim()

    fun isValid(): Boolean = Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches()
}
