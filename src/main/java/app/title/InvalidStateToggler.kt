package app.title

import android.view.View

class InvalidStateToggler(private val viewInvalidTag: View, private vararg val relatedViews: View) {

    /**
     * The argument means valid: true hides the invalid tag and restores full opacity.
     */
    fun setInvalid(valid: Boolean) {
        viewInvalidTag.visibility = if (valid) View.GONE else View.VISIBLE

        val alpha: Float = if (valid) 1.0f else 0.5f

        for (view in relatedViews) {
            view.alpha = alpha
        }
    }
}
