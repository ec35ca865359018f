/*
 * Shows an icon, a description and a login button for screens that need a signed-in user.
 * Construction inflates the layout and wires the button to post a click event and launch a
 * LoginAction. The button is shown only for guest sessions. Icon, description and button text are
 * taken from XML attributes when given.
 */
package com.belvodex.kktv.ui.adapter.player

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import account.AccountSession
import app.action.LoginAction
import analytics.ButtonClickTracker
import analytics.Flushable
import com.belvodex.kktv.R
import app.ui2.StyleableAttrs

class NeedLoginView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var iconView: ImageView? = null
    private var descriptionView: TextView? = null
    private var loginButton: TextView? = null

    private var tracking: Flushable? = null

    /**
     * This value is posted when the login button is tapped; null falls back to
     * empty_tips_to_sign_up.
     */
    var buttonAction: ButtonClickTracker.ButtonAction? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_empty_with_login_button, this, true)
        iconView = findViewById(R.id.icon_favorite)
        descriptionView = findViewById(R.id.text_description)
        loginButton = findViewById(R.id.btn_go_to_login)
        loginButton?.setOnClickListener {
            ButtonClickTracker.post(buttonAction ?: ButtonClickTracker.ButtonAction.empty_tips_to_sign_up)
            val action = LoginAction()
            // tracking is read at tap time, so setTracking must run before the tap for the
            // LoginAction to get the callback.
            tracking?.let { action.addCallback(it) }
            action.launch(context)
        }
        updateLoginButtonVisibility()
        attrs?.let {
            // attribute indices: 0 button text, 1 description, 2 icon
            val ta = context.obtainStyledAttributes(it, StyleableAttrs.needLoginView)
            val resId = ta.getResourceId(2, 0)
            setIconResource(resId)
            val description = ta.getString(1)
            setDescription(description)
            // Only the button text is guarded, so a missing icon or description attribute passes 0
            // or null to the setters.
            if (ta.hasValue(0)) {
                loginButton?.text = ta.getString(0)
            }
            ta.recycle()
        }
    }

    fun setTracking(tracking: Flushable) { this.tracking = tracking }

    /**
     * This replaces the tracking and login click handler set in init and forces the button
     * visible. A later updateLoginButtonVisibility call can hide it again.
     */
    fun setLoginButton(text: String, onClickListener: OnClickListener?) {
        loginButton?.let { btn ->
            btn.visibility = View.VISIBLE
            btn.text = text
            btn.setOnClickListener(onClickListener)
        }
    }

    fun setDescription(description: String?) {
        descriptionView?.text = description
    }

    fun setIconResource(resId: Int) {
        iconView?.setImageResource(resId)
    }

    /**
     * Visibility is checked only at construction and when this is called, so callers must call it
     * again after the session changes.
     */
    fun updateLoginButtonVisibility() {
        loginButton?.let { btn ->
            btn.visibility = if (AccountSession.sharedInstance.isGuest()) View.VISIBLE else View.GONE
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
}
