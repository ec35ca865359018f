package com.belvodex.kktv.ui.helper.statusbar

import android.view.View
import androidx.core.view.ViewCompat

/**
 * Keeps a mask view as tall as the status bar, so content drawn under the bar stays readable.
 */
class StatusBarMaskHelper(private val mask: View) {
    fun setup() {
        ViewCompat.setOnApplyWindowInsetsListener(mask) { view, insets ->
            view.layoutParams = view.layoutParams.apply { height = insets.systemWindowInsetTop }
            insets
        }
    }
}
