/*
 * Shows playback-speed options as popup rows and marks the row equal to the speed field. Each
 * label is the option formatted with the default locale's NumberFormat plus an x suffix. A click
 * on the marked row closes the popup after 200 ms, and a guest gets a sign-in prompt. Any other
 * user sets speed, rebinds all rows and passes the new value to onSelect before the delayed
 * dismiss. Only a guest check guards the switch here, with no premium or trial check.
 */
package app.player.menu

import account.AccountSession
import analytics.ButtonClickTracker
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics2.CallToSigningEvent
import app.dialog2.PromptDialogs
import com.belvodex.kktv.R
import java.text.NumberFormat

class SpeedMenuAdapter(
    private var speed: Float,
    private val speedOptions: FloatArray,
    private val popupWindow: PopupWindow,
    private val onSelect: (Float) -> Unit,
) : RecyclerView.Adapter<SpeedMenuAdapter.SpeedViewHolder>() {

    private val dismissRunnable = Runnable {
        dismissPopup()
    }

    private fun dismissPopup() {
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }
    }

    override fun getItemCount() = speedOptions.size

    override fun onBindViewHolder(holder: SpeedViewHolder, position: Int) {
        holder.bind(speedOptions[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpeedViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_playback_speed_menu, parent, false)
        return SpeedViewHolder(itemView)
    }

    inner class SpeedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageSelect: ImageView = itemView.findViewById(R.id.image_select)
        private val speedText: TextView = itemView.findViewById(R.id.text_speed)

        fun bind(speedOption: Float) {
            imageSelect.visibility =
                if (speedOption == speed) View.VISIBLE else View.INVISIBLE
            speedText.text =
                NumberFormat.getInstance().format(speedOption) + "x"
            itemView.setOnClickListener {
                // Uses the icon visibility set by this bind as the is-current flag instead of
                // comparing speeds again.
                if (imageSelect.visibility == View.VISIBLE) {
                    it.postDelayed(dismissRunnable, 200L)
                } else if (AccountSession.sharedInstance.isGuest()) {
                    PromptDialogs.showSignInPrompt(it.context,
                        it.context.getString(R.string.playback_rate_switching),
                        it.context.getString(R.string.sign_up_tip_switching_playback_rate),
                        callToSigningButton = CallToSigningEvent.CallToSigningButton.ALERT_EVENT,
                        buttonAction = ButtonClickTracker.ButtonAction.playback_rate_to_sign_up)
                } else {
                    // speed is set before notifyDataSetChanged so the rebind moves the check mark
                    // to this row.
                    speed = speedOption
                    notifyDataSetChanged()
                    onSelect.invoke(speed)

                    it.postDelayed(dismissRunnable, 200L)
                }
            }
        }
    }
}
