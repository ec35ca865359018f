/*
 * Wraps the report's text field. init writes the current length into the count view and updates it
 * on each edit. Each edit also passes the new length to the listener.
 */
package com.belvodex.kktv.ui.widget.report

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import listener.ListenerHolder

/**
 * The report's text, with its length shown beside it.
 */
class ContentInput(
    private val editText: EditText,
    private val countView: TextView
) : ListenerHolder<ContentInput.OnContentChangedListener>() {

    interface OnContentChangedListener {
        fun onContentChanged(length: Int)
    }

    fun init() {
        // Seeds the count for text present before the watcher is added.
        countView.text = editText.length().toString()
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                countView.text = s.length.toString()
                listener?.onContentChanged(s.length)
            }
        })
    }

    fun getContent(): String = editText.text.toString()

    /**
     * Blank counts as empty while the count shows the raw length. Example: three spaces show "3",
     * yet isEmpty is true.
     */
    fun isEmpty(): Boolean = editText.text.isBlank()
}
