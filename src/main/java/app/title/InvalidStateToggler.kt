package app.title

import android.view.View

class InvalidStateToggler(private val viewInvalidTag: View, private vararg val relatedViews: View) {

    /**
     * True hides the invalid tag and restores full opacity.
     */
    fun setValid(valid: Boolean) {
        viewInvalidTag.visibility = if (valid) View.GONE else View.VISIBLE

        val alpha: Float = if (valid) 1.0f else 0.5f

        for (view in relatedViews) {
            view.alpha = alpha
        }
    }
}
