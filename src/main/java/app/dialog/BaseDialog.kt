package app.dialog

import androidx.fragment.app.DialogFragment

/**
 * Base of the app's dialogs: onShown runs each time the dialog comes on screen, onHidden each time
 * it leaves the screen (dismissed, or its activity stopped).
 */
abstract class BaseDialog : DialogFragment() {
    abstract fun onShown()

    abstract fun onHidden()

    override fun onStart() {
        super.onStart()
        onShown()
    }

    override fun onStop() {
        onHidden()
        super.onStop()
    }
}
