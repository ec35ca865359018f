/*
 * Wraps a possibly null view and switches it between VISIBLE and GONE, starting at GONE; with a
 * null view every call does nothing.
 */
package app.ui3

import android.view.View

class ViewVisibility(private val view: View?) {
    init {
        view?.visibility = View.GONE
    }

    fun hide() {
        view?.visibility = View.GONE
    }

    fun setVisible(isVisible: Boolean) {
        if (isVisible) {
            view?.visibility = View.VISIBLE
        }
        else {
            view?.visibility = View.GONE
        }
    }

    fun setGone() {
        view?.visibility = View.GONE
    }
}
