/*
 * Shows the labels in qualityOptions as popup rows and marks the row whose label equals the label
 * of the quality stored in QualityPreference. Each row maps its label back to a
 * QualityPreference.Quality by matching getQualityLabel across all enum values. For users who are
 * neither premium nor trial, HD and FULL_HD rows show a limit icon and open a sign-in or upgrade
 * prompt when clicked. Any other row stores the new quality, rebinds all rows, tells the listener
 * and closes the popup after 200 ms. The selection lives in the stored preference rather than in a
 * field, so every bind reads it again.
 */
package app.player.menu

import account.AccountSession
import analytics.ButtonClickTracker
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics2.AccountEvents
import app.analytics2.CallToSigningEvent
import app.dialog2.PromptDialogs
import app.history.QualityPreference
import com.belvodex.kktv.R
import listener.ListenerHolder

class QualityMenuAdapter(
    context: Context?,
    private val qualityOptions: Array<String>,
    private val popupWindow: PopupWindow?,
) : RecyclerView.Adapter<QualityMenuAdapter.QualityViewHolder>() {

    /**
     * Built in init from the constructor context; it is the adapter's only record of the selected
     * quality.
     */
    private val qualityRecord: QualityPreference
    private val callbacks: ListenerHolder<OnQualitySelectedListener>

    /**
     * One Runnable shared by every row; dismissPopup does nothing when popupWindow is null or no
     * longer showing.
     */
    private val dismissRunnable = Runnable {
        dismissPopup()
    }

    private fun dismissPopup() {
        popupWindow?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    /**
     * There is one row per option string and no header row.
     */
    override fun getItemCount() = qualityOptions.size

    override fun onBindViewHolder(holder: QualityViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QualityViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_quality_menu, parent, false)
        return QualityViewHolder(itemView)
    }

    fun addCallback(callback: OnQualitySelectedListener) {
        callbacks.addListener(callback)
    }

    interface OnQualitySelectedListener {
        fun onQualitySelected()
    }

    inner class QualityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val imageSelect: ImageView = itemView.findViewById(R.id.image_select)
        private val qualityText: TextView = itemView.findViewById(R.id.text_quality)

        private val playZoneLimitIcon: View = itemView.findViewById(R.id.text_play_zone_limit)

        /**
         * Any quality other than the four listed gets the auto label, so the auto entry is matched
         * through the else branch.
         */
        private fun getQualityLabel(quality: QualityPreference.Quality): String {
            return when(quality) {
                QualityPreference.Quality.LD -> itemView.context.getString(R.string.quality_ld)
                QualityPreference.Quality.SD -> itemView.context.getString(R.string.quality_sd)
                QualityPreference.Quality.HD -> itemView.context.getString(R.string.quality_hd)
                QualityPreference.Quality.FULL_HD -> itemView.context.getString(R.string.quality_full_hd)
                else -> itemView.context.getString(R.string.quality_auto)
            }
        }

        /**
         * Guests get the sign-in prompt; any other user reaching here gets the upgrade prompt,
         * because bind calls this only for users without premium or trial.
         */
        private fun showUpgradeOrLimit(view: View) {
            if (AccountSession.sharedInstance.isGuest()) {
                PromptDialogs.showSignInPrompt(view.context,
                    view.context.getString(R.string.play_zone_limit),
                    view.context.getString(R.string.log_in_with_7_days_free_trial_tip),
                    callToSigningButton = CallToSigningEvent.CallToSigningButton.ALERT_EVENT,
                    buttonAction = ButtonClickTracker.ButtonAction.video_quality_to_sign_up,
                )
            } else {
                PromptDialogs.showUpgradePrompt(view.context,
                    description = view.context.getString(R.string.upgrade_tip_high_quality),
                    pageSource = AccountEvents.PageSource.PLAYER,
                    buttonAction = ButtonClickTracker.ButtonAction.video_quality_to_upgrade,
                )
            }
        }

        fun bind(position: Int) {
            val currentQuality = qualityRecord.getQuality()
            // Selection is matched by label text, so qualityOptions must hold the same localized
            // strings that getQualityLabel returns.
            val isSelectedQuality = getQualityLabel(currentQuality) == qualityOptions[position]
            imageSelect.visibility = if (isSelectedQuality) View.VISIBLE else View.INVISIBLE
            qualityText.text = qualityOptions[position]
            // The row's quality is the one whose label the row shows (the options list only the
            // qualities the episode offers).
            val rowQuality = QualityPreference.Quality.values().first { getQualityLabel(it) == qualityOptions[position] }

            // For example, a logged-in free user sees the HD-labelled row map to HD, so needStop
            // is true and the icon shows; SD, LD and auto rows stay selectable.
            val needStop = !AccountSession.sharedInstance.isPremiumOrTrial() &&
                    (rowQuality == QualityPreference.Quality.FULL_HD ||
                            rowQuality == QualityPreference.Quality.HD)
            if (needStop) {
                playZoneLimitIcon.visibility = View.VISIBLE
                itemView.setOnClickListener({ view ->
                    showUpgradeOrLimit(view)
                })
            } else {
                playZoneLimitIcon.visibility = View.GONE
                itemView.setOnClickListener {
                    // Clicking the already selected quality only closes the popup.
                    if (isSelectedQuality) {
                        itemView.postDelayed(dismissRunnable, 200L)
                    } else {
                        // The quality is saved before notifyDataSetChanged, so the rebind reads
                        // the new value and moves the check mark to this row.
                        qualityRecord.setQuality(rowQuality)
                        notifyDataSetChanged()
                        if (callbacks.hasListener()) {
                            // onQualitySelected takes no argument, so the chosen quality is
                            // available only through the stored preference.
                            callbacks.getListener()!!.onQualitySelected()
                        }
                        itemView.postDelayed(dismissRunnable, 200L)
                    }
                }
            }
        }
    }

    init {
        // Runs after the property initializers above, including dismissRunnable; context may be
        // null and is passed to QualityPreference unchanged.
        qualityRecord = QualityPreference(context)
        callbacks = ListenerHolder()
    }
}
