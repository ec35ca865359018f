/*
 * Shows the child-lock code entry and checks each entered code with a ChildLockRequest. The view
 * starts hidden from construction. showChildLock makes it visible and installs a listener, and
 * every entered code shows the progress bar and starts a request. The request's PasswordCallback
 * either runs the success action and then hides and resets the view, or hides the progress bar and
 * shows an error string chosen from the server's message.
 */
package app.childlock

import android.view.View
import android.widget.ProgressBar
import api.ApiError
import api.HttpRequest
import api2.ChildLockRequest
import com.belvodex.kktv.R
import com.belvodex.kktv.ui.custom.ChildLockView
import com.belvodex.kktv.ui.custom.ChildLockView.ChildLockActionListener

class ChildLockController(private val childLockView: ChildLockView, private val progressBar: ProgressBar) {

    init {
        childLockView.visibility = View.GONE
    }

    fun getResourceString(resId: Int): String {
        return childLockView.context.getString(resId)
    }

    fun showChildLock(succeedAction: () -> Unit, cancelAction: () -> Unit) {
        childLockView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        childLockView.setOnActionListener(object : ChildLockActionListener {
            override fun onCodeEntered(code: String) {
                verify(code, succeedAction)
            }

            // Only cancelAction runs here, and this controller leaves the view visible on cancel.
            override fun onCancel() {
                cancelAction()
            }
        })
    }

    private fun verify(code: String, callback: () -> Unit) {
        progressBar.visibility = View.VISIBLE
        val request = ChildLockRequest(code)
        request.setListener(PasswordCallback(callback, this, request))
        request.execute()
    }

    class PasswordCallback(private val succeedAction: () -> Unit,
                           private val controller: ChildLockController,
                           private val request: ChildLockRequest) : HttpRequest.Listener {

        /**
         * succeedAction runs before the lock view is hidden and reset, so it runs while the view
         * is still on screen.
         */
        override fun onSuccess() {
            succeedAction()
            controller.childLockView.visibility = View.GONE
            controller.progressBar.visibility = View.GONE
            controller.childLockView.reset()
        }

        override fun onError(error: ApiError?) {
            val response = request.response!!
            response.subtype
            controller.progressBar.visibility = View.GONE

            // For example, the message "wrong password" shows child_lock_wrong_pwd, while any
            // message not listed falls to child_lock_unknown_error. The view stays visible so the
            // user can try again.
            controller.childLockView.showError(controller.getResourceString(
                    when (response.message) {
                        "wrong password" -> R.string.child_lock_wrong_pwd
                        "guest user not allow" -> R.string.child_lock_need_login
                        "password not set" -> R.string.child_lock_need_setup
                        else -> R.string.child_lock_unknown_error
                    })
            )
        }
    }
}
