/*
 * Moves the app to a service-unavailable screen and fills that screen for each ServiceState.
 * listener, when registered on the EventBus, reacts only to ServiceState events. It starts
 * ServiceUnavailableActivity with the state stored as an extra under the ServiceState class name,
 * then finishes the current activity. bindView styles the screen. DOWN or a missing state gets the
 * server-down texts and a retry button that reopens SplashActivity. MAINTAIN hides the retry
 * button and takes its description from getLanguage.
 */
package app.childlock

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.media.LanguagePrefs
import app.media.LanguagePrefs.ServiceState
import com.belvodex.kktv.R
import com.belvodex.kktv.ui.page.activity.ServiceUnavailableActivity
import com.belvodex.kktv.ui.page.activity.SplashActivity
import eventbus.EventBus

class ServiceUnavailableController(private val activity: Activity) : LanguagePrefs() {

    val listener = object : EventBus.EventListener {
        override fun onEvent(event: Any) {
            if (event is ServiceState) {
                Intent(activity, ServiceUnavailableActivity::class.java).apply {
                    // NEW_TASK lets the activity start from this listener's context, and CLEAR_TOP
                    // removes any activities above an existing instance.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra(ServiceState::class.java.name, event)
                    activity.startActivity(this)
                }
                activity.finish()
            }
        }
    }

    private fun openSplash(v: View) {
        Intent(activity, SplashActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(this)
        }
        // Finishing after the start takes the unavailable screen off the back stack, so Back does
        // not return to it.
        activity.finish()
    }

    fun bindView(code: ServiceState?, root: View, imageBackground: ImageView,
                 name: TextView, description: TextView, retry: View) {
        when (code) {
            // A null state, such as a missing extra, is shown as a server-down screen.
            ServiceState.DOWN, null -> {
                root.setBackgroundResource(R.color.background_server_down)
                imageBackground.setImageResource(R.drawable.img_unknown_error_bg)

                name.setText(R.string.server_down_name)
                description.setText(R.string.server_down_description)
                retry.visibility = View.VISIBLE
                retry.setOnClickListener { v -> openSplash(v) }
            }
            ServiceState.MAINTAIN -> {
                root.setBackgroundResource(R.color.background_server_maintain)
                imageBackground.setImageResource(R.drawable.img_unknown_error_bg_copy)

                name.setText(R.string.server_maintain_name)
                description.setText(getLanguage())
                retry.visibility = View.GONE
            }
        }
    }
}
