/*
 * Shows an audio-track popup menu as one header row followed by one row per entry of audios. Each
 * track row carries its language string, which is compared with currentAudio to mark the selected
 * row. A click on the current row closes the popup after 200 ms, and a guest gets a sign-in
 * prompt. A user who is neither premium nor trial gets an upgrade prompt. Anyone else updates
 * currentAudio, notifies the registered listener and closes the popup. The popup window is
 * supplied by the caller and is only dismissed here.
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
import com.belvodex.kktv.R
import listener.ListenerHolder

class AudioMenuAdapter(
    private val context: Context,
    private val audios: List<String>,
    private var currentAudio: String,
    private val popupWindow: PopupWindow,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * type is HEADER_VIEW_TYPE or ITEM_VIEW_TYPE; header rows use only text, while track rows hold
     * the same string in text and audioLang, and audioLang is what bind compares with
     * currentAudio.
     */
    class AudioItem(val type: Int = 0, val text: String = "", val audioLang: String = "")

    private val callbacks: ListenerHolder<OnAudioSelectedListener> = ListenerHolder()
    private val items: ArrayList<AudioItem> = ArrayList()

    /**
     * One Runnable shared by every row; dismissPopup checks isShowing first, so a run after the
     * window has already closed does nothing.
     */
    private val dismissRunnable = Runnable {
        dismissPopup()
    }

    init {
        // Items are built once at construction, so positions are fixed: position 0 is the header
        // and position i+1 is audios[i].
        populateItems()
    }

    private fun populateItems() {
        items.add(AudioItem(HEADER_VIEW_TYPE, context.getString(R.string.label_audio)))
        for (i in 0 until audios.size) {
            // For audios of ["ja", "zh"] the items become header, ja, zh, and getItemCount returns
            // 3.
            items.add(AudioItem(ITEM_VIEW_TYPE, audios[i], audios[i]))
        }
    }

    private fun dismissPopup() {
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }
    }

    override fun getItemCount() = items.size

    /**
     * onCreateViewHolder and onBindViewHolder both pick the holder class from this stored type.
     */
    override fun getItemViewType(position: Int) = items[position].type

    fun addCallback(callback: OnAudioSelectedListener) {
        callbacks.addListener(callback)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts rely on onCreateViewHolder having made a HeaderViewHolder for type 1 and a
        // MediaTrackViewHolder for any other type; a type other than 1 or 2 binds nothing.
        when (getItemViewType(position)) {
            HEADER_VIEW_TYPE -> {
                (holder as HeaderViewHolder)
                    .setTitle(items[position].text)
            }

            ITEM_VIEW_TYPE -> {
                (holder as MediaTrackViewHolder)
                    .bind(items[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER_VIEW_TYPE -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_subtitle_menu_header, parent, false)
                HeaderViewHolder(itemView)
            }

            else -> {
                // Any viewType other than HEADER_VIEW_TYPE gets a track row.
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_mediatrack_menu, parent, false)
                MediaTrackViewHolder(itemView)
            }
        }
    }

    inner class MediaTrackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val selectIcon: ImageView = itemView.findViewById(R.id.image_select)
        private val langText: TextView = itemView.findViewById(R.id.text_lang)
        private val playZoneLimitText: TextView = itemView.findViewById(R.id.text_play_zone_limit)

        fun bind(wrapper: AudioItem) {
            langText.text = wrapper.text

            // Read at bind time and captured by the click listener below, so a click acts on the
            // state of the latest bind.
            val isCurrentAudio = wrapper.audioLang == currentAudio

            selectIcon.visibility = if (isCurrentAudio) View.VISIBLE else View.INVISIBLE
            // The play-zone limit label appears only on non-current rows, and only for users who
            // are neither premium nor trial; the current row never shows it.
            playZoneLimitText.visibility =
                if (!AccountSession.sharedInstance.isPremiumOrTrial() && !isCurrentAudio) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            // The listener is replaced on every bind, so a recycled row never keeps the flags of
            // its previous item.
            itemView.setOnClickListener {
                if (isCurrentAudio) {
                    // A 200 ms delay passes before the popup closes.
                    it.postDelayed(dismissRunnable, 200L)
                } else if (AccountSession.sharedInstance.isGuest()) {
                    PromptDialogs.showSignInPrompt(
                        context,
                        context.getString(R.string.play_zone_limit),
                        context.getString(R.string.log_in_with_7_days_free_trial_tip),
                        callToSigningButton = CallToSigningEvent.CallToSigningButton.ALERT_EVENT,
                        buttonAction = ButtonClickTracker.ButtonAction.dual_audio_to_sign_up)
                } else if (!AccountSession.sharedInstance.isPremiumOrTrial()) {
                    PromptDialogs.showUpgradePrompt(context,
                        description = context.getString(R.string.upgrade_tip_switching_audio_channel),
                        pageSource = AccountEvents.PageSource.PLAYER,
                        buttonAction = ButtonClickTracker.ButtonAction.dual_audio_to_upgrade)
                } else {
                    // currentAudio changes only when a listener is present; without one, the popup
                    // still closes but the selection stays as it was.
                    if (callbacks.hasListener()) {
                        currentAudio = wrapper.audioLang
                        callbacks.getListener()!!.onAudioSelected(currentAudio)
                    }
                    it.postDelayed(dismissRunnable, 200L)
                }
            }
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleText: TextView = itemView.findViewById(R.id.text_title)

        fun setTitle(title: String) {
            titleText.text = title
        }
    }

    /**
     * Receives the audioLang string of a row chosen by a premium or trial user.
     */
    interface OnAudioSelectedListener {
        fun onAudioSelected(audioLang: String)
    }

    companion object {
        /**
         * These are the type values stored in AudioItem.type and returned by getItemViewType.
         */
        private const val HEADER_VIEW_TYPE = 1
        private const val ITEM_VIEW_TYPE = 2
    }
}
