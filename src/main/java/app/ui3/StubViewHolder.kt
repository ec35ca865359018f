/*
 * Shows a load-failure or offline message in a view inflated lazily from a ViewStub, with an
 * optional retry control. Subclasses call bind, which inflates once, looks up the text and action
 * views by the ids set through the chained setters, and wires the retry click; hide makes the view
 * gone. The id setters must run before bind to take effect.
 */
package app.ui3

import android.view.View
import android.view.ViewStub
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.IdRes
import app.base.AppStrings
import network.NetworkStatusHelper

abstract class StubViewHolder(
    private var viewStub: ViewStub?
) {
    protected var view: View? = null
        private set
    private var textView: TextView? = null
    private var actionView: View? = null
    private var text: String? = null

    @IdRes private var textResId: Int = 0
    @IdRes private var actionResId: Int = 0

    @CallSuper
    open fun bind(action: LoadStateMachine.RetryListener, callback: LoadStateMachine.LoadCallback) {
        if (this.view == null) {
            // A stub can inflate only once, so it is dropped and later binds reuse the inflated
            // view.
            this.view = viewStub?.inflate()
            viewStub = null
        }
        val view = view
        if (view != null) {
            // A zero id keeps the view found in an earlier bind.
            this.textView = when {
                this.textResId != 0 -> {
                    view.findViewById<View>(this.textResId) as TextView
                }
                else -> {
                    this.textView
                }
            }
            this.actionView = when {
                this.actionResId != 0 -> {
                    this.view?.findViewById(this.actionResId)
                }
                else -> {
                    this.actionView
                }
            }
            // A click first calls the retry listener, then reports loading to the callback.
            this.actionView?.setOnClickListener {
                action.onRetry()
                callback.onLoading()
            }
            if (NetworkStatusHelper.getInstance().isOnline) {
                val textView = this.textView
                if (textView != null) {
                    textView.text = this.text ?: view.context.getString(AppStrings.loadFailed)
                }
                view.visibility = View.VISIBLE
            }
            else {
                // When offline, the no-network string is shown in place of any stored text.
                this.textView?.setText(AppStrings.noNetwork)
                view.visibility = View.VISIBLE
            }
        }
    }

    fun hide() {
        this.view?.visibility = View.GONE
    }

    fun setTextResId(@IdRes textResId: Int): StubViewHolder {
        this.textResId = textResId
        return this
    }

    fun setActionResId(@IdRes actionResId: Int): StubViewHolder {
        this.actionResId = actionResId
        return this
    }
}
