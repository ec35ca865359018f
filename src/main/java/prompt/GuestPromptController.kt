package prompt

import account.AccountSession
import android.content.Context
import androidx.fragment.app.FragmentManager
import app.dialog.GuideTipDialog
import app.dialog2.DialogLauncher
import com.belvodex.kktv.sharelibrary.library.model.User

class GuestPromptController(private val context: Context) {

    private var retryCount = 0
    private var dialog: DialogLauncher? = null

    fun reset() {
        retryCount = 0
    }

    /**
     * @param isExpiredValid Expired 有效時會直接跳過提示
     */
    fun show(fm: FragmentManager, isExpiredValid: Boolean = true) {
        // Cancels any pending launcher so at most one prompt is queued.
        dialog?.cancel()
        dialog = DialogLauncher()
            .setDelay(200)
            .setFragmentManager(fm)
            .setDialog(GuideTipDialog.newInstance(isExpiredValid))
        dialog?.show(context, object : DialogLauncher.ShowCallback {
            override fun onShow() {
            }

            // Checked by the launcher before showing. Guests always see the prompt. Expired users
            // see it only when isExpiredValid is true. Other users, or no user, never see it.
            override fun canShow(): Boolean {
                if (AccountSession.getSharedInstance().user?.role == User.Role.GUEST) return true
                return isExpiredValid && User.Role.EXPIRED == AccountSession.getSharedInstance().user?.role
            }
        })
    }
}
