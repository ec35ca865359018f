/*
 * Feeds a RecyclerView inside a PopupWindow with a subtitle menu: an optional switch row, a
 * primary-language section and, when allowed, a second-language section. The primary section gets
 * a title row only when the second section exists. The init block builds the flat items list once,
 * in that order. Each row is an ItemWrapper whose type picks the holder made in onCreateViewHolder
 * and bound in onBindViewHolder. The holders share the adapter's mutable state (currentLang,
 * currentSecondLang and subtitleEnabled), which clicks update before reporting to the registered
 * Callback. A language change then rebinds every row and posts a 200 ms delayed dismissal, while
 * guests and accounts without multi-select get prompts and the popup stays open.
 */
package app.player.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import analytics.ButtonClickTracker
import app.analytics2.CallToSigningEvent
import app.dialog2.PromptDialogs
import app.model2.Tags
import app.util.LanguageNameProvider
import account.AccountSession
import com.belvodex.kktv.R
import listener.ListenerHolder

/**
 * currentLang and currentSecondLang start as the caller's selections and are overwritten by
 * clicks. defaultLang decides row order in both sections, while defaultSecondLang only affects
 * second-section labels. Rows are built from the unfiltered subtitles list; only the switch row
 * and hasSecondLang use the non-blank subset.
 */
class SubtitleMenuAdapter2(
    private val context: Context,
    private var currentLang: String,
    private var currentSecondLang: String,
    private val defaultLang: String,
    private val defaultSecondLang: String,
    private val subtitles: ArrayList<Tags>,
    private val hideEmptyLang: Boolean,
    private val multiLangEnabled: Boolean,
    private val initialSubtitleOn: Boolean,
    private val forceMultiLang: Boolean,
    private val popupWindow: PopupWindow
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {

        const val TYPE_TITLE = 1

        const val TYPE_SUBTITLE = 2

        const val TYPE_SWITCH = 3
    }

    /**
     * Receives every change the menu makes; onSecondLangSelected is also called with an empty
     * string when a primary-language click clears the second language.
     */
    interface Callback {

        fun onLangSelected(lang: String)

        fun onSecondLangSelected(lang: String)

        fun onSubtitleToggled(enabled: Boolean)
    }

    /**
     * One menu row. Title and switch rows keep the default subtitleInfo with empty fields, and
     * isSecondLang decides which TrackHolder binding a subtitle row gets.
     */
    class ItemWrapper(
        val type: Int = 0,
        val text: String = "",
        val isSecondLang: Boolean = false,
        val subtitleInfo: Tags = Tags("", "", "")
    )

    /**
     * Filled by setCallback; language clicks only change state when it has listeners.
     */
    private val callbacks = ListenerHolder<Callback>()

    private var subtitleEnabled: Boolean = initialSubtitleOn

    /**
     * Computed once at construction from the account state or forceMultiLang; it controls the
     * play-zone notice and the upgrade check on second-language rows.
     */
    private var canMultiSelect: Boolean = AccountSession.sharedInstance.isPremiumOrTrial() || forceMultiLang

    private val items: MutableList<ItemWrapper> = ArrayList()

    private val filteredSubtitles: List<Tags>

    private val hasSecondLang: Boolean

    init {
        filteredSubtitles = subtitles
            .filterTo(ArrayList()) {
                !it.value.isBlank()
            }
        // Needs at least two non-blank subtitles, e.g. [en, zh] with multiLangEnabled gives true,
        // while [en, ""] gives false. Because this implies a non-empty list, subtitles.last() in
        // addSecondLangItems cannot fail.
        hasSecondLang = filteredSubtitles.size > 1 && multiLangEnabled

        // Order matters: each adder appends or inserts relative to the current size, so the switch
        // row comes first, then the primary section, then the second section.
        addBackgroundItem()
        addSubtitleItems()
        addSecondLangItems()
    }

    /**
     * Add the switch item that is used for toggling the background of the subtitle.
     */
    private fun addBackgroundItem() = items.run {
        if (filteredSubtitles.isNotEmpty()) {
            val text: String = context.getString(R.string.label_subtitle_background)
            add(ItemWrapper(type = TYPE_SWITCH, text = text))
        }
    }

    private fun addSubtitleItems() = items.run {
        if (hasSecondLang) {
            val text = context.getString(R.string.main_lang)
            add(ItemWrapper(type = TYPE_TITLE, text = text))
        }

        // Index where this section's rows start, after the optional title; a row in defaultLang is
        // inserted here so it heads the section. Example with switch and title present, subtitles
        // [en, zh, ja] and defaultLang zh: en goes to 2, zh is inserted at 2 pushing en to 3, ja
        // lands at 4. A later duplicate of defaultLang would go ahead of an earlier one.
        val firstItemPosition: Int = size

        for (info in subtitles) {
            val text = buildLabel(info.value, false)
            val item: ItemWrapper = ItemWrapper(type = TYPE_SUBTITLE, text = text, subtitleInfo = info)
            val position: Int = if (info.value == defaultLang) firstItemPosition else size
            // With hideEmptyLang only entries whose value is empty are dropped; blank but
            // non-empty values stay, unlike in filteredSubtitles.
            if (!hideEmptyLang || item.subtitleInfo.value.isNotEmpty()) {
                add(position, item)
            }
        }
    }

    private fun addSecondLangItems() = items.run {
        if (hasSecondLang) {
            val title = context.getString(R.string.second_lang)
            add(ItemWrapper(type = TYPE_TITLE, text = title))

            val secondLangItem: (Tags) -> ItemWrapper = { info ->
                val text: String = buildLabel(info.value, true)
                ItemWrapper(type = TYPE_SUBTITLE, text = text,
                    isSecondLang = true, subtitleInfo = info)
            }
            // The last subtitle's row always leads the second section, ahead of any
            // default-language rows.
            add(secondLangItem(subtitles.last()))

            /* Entries in the default language are inserted right after the last subtitle's entry. */
            val firstItemPosition: Int = size
            // Walks every subtitle except the last, blank ones included, since hideEmptyLang is
            // not applied here; placement compares with defaultLang, not defaultSecondLang.
            for (i in 0 until subtitles.size - 1) {
                val info: Tags = subtitles[i]
                val position: Int = if (info.value == defaultLang) firstItemPosition else size
                add(position, secondLangItem(info))
            }
        }
    }

    /**
     * Dismisses this popup; posted with a delay once an item is clicked.
     */
    private val dismissPopup: Runnable = Runnable { this.dismissPopup() }

    /**
     * The implementation of dismissing this popup.
     */
    private fun dismissPopup() {
        // Two quick clicks can post two delayed dismissals; the check keeps the second from acting
        // on a closed popup.
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    /**
     * The casts rely on onCreateViewHolder producing the matching holder for each type. Switch
     * rows bind from subtitleEnabled, not from the item.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_SUBTITLE -> {
                val trackHolder = holder as TrackHolder
                trackHolder.bind(items[position])
            }
            TYPE_SWITCH -> {
                val switchHolder = holder as SwitchHolder
                switchHolder.bind(subtitleEnabled)
            }
            TYPE_TITLE -> {
                val titleHolder = holder as TitleHolder
                titleHolder.bindTitle(items[position].text)
            }
        }
    }

    fun setCallback(callback: Callback) {
        callbacks.add(callback)
    }

    /**
     * Any type other than switch or title, which for the items built here means TYPE_SUBTITLE,
     * gets the track row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_SWITCH -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_subtitle_menu_background_switch, parent, false)
                SwitchHolder(view)
            }
            TYPE_TITLE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_subtitle_menu_header, parent, false)
                TitleHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_mediatrack_menu, parent, false)
                TrackHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Appends the default suffix to the localized language name. Primary rows compare with
     * defaultLang and skip the suffix when it is empty; second rows compare with defaultSecondLang
     * without that check, so an empty lang matches an empty defaultSecondLang.
     */
    private fun buildLabel(lang: String, isSecondLang: Boolean): String {
        val builder = StringBuilder()
        builder.append(LanguageNameProvider.getLanguageString(context, lang))

        if (isSecondLang) {
            if (lang == defaultSecondLang) {
                builder.append(context.getString(R.string.default_lang))
            }
        } else {
            if (defaultLang.isNotEmpty() && lang == defaultLang) {
                builder.append(context.getString(R.string.default_lang))
            }
        }

        return builder.toString()
    }

    inner class TrackHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val selectIcon: ImageView = itemView.findViewById(R.id.image_select)

        private val langText: TextView = itemView.findViewById(R.id.text_lang)

        private val playZoneText: TextView = itemView.findViewById(R.id.text_play_zone_limit)

        /**
         * Re-enables the row and its text because a recycled holder may last have been bound as a
         * second-language row, which can disable itemView. isSelected is captured for the click
         * listener and refreshed by the rebind after each change.
         */
        private fun bindPrimaryLangItem(info: Tags) {
            val isSelected = info.value == currentLang
            selectIcon.visibility = if (!isSelected) View.INVISIBLE else View.VISIBLE

            langText.isEnabled = true
            itemView.isEnabled = true

            playZoneText.visibility = View.GONE

            itemView.setOnClickListener { view -> onPrimaryLangClick(isSelected, info, view) }
        }

        private fun onPrimaryLangClick(isSelected: Boolean, info: Tags, view: View) {
            when {
                // Clicking the current language changes nothing and only closes the popup after
                // 200 ms.
                !langText.isEnabled || isSelected -> {
                    view.postDelayed(dismissPopup, 200L)
                }
                // Guests get a sign-in prompt with no state change, and the popup stays open.
                AccountSession.sharedInstance.isGuest() -> {
                    PromptDialogs.showSignInPrompt(context,
                            context.getString(R.string.subtitle_switching),
                            context.getString(R.string.sign_up_tip_switching_subtitle),
                            callToSigningButton = CallToSigningEvent.CallToSigningButton.ALERT_EVENT,
                            buttonAction = ButtonClickTracker.ButtonAction.major_subtitle_to_sign_up)
                }
                else -> {
                    if (callbacks.hasListeners()) {
                        // State is updated only when a listener exists; without one the click just
                        // rebinds and closes.
                        currentLang = info.value
                        callbacks.get().onLangSelected(currentLang)
                        // The second language is cleared and reported as an empty string when it
                        // now equals the primary or the primary is empty, e.g. primary en with
                        // second zh, then clicking zh as primary clears the second.
                        if (currentSecondLang == currentLang || currentLang.isEmpty()) {
                            currentSecondLang = ""
                            if (callbacks.hasListeners()) {
                                callbacks.get().onSecondLangSelected("")
                            }
                        }
                    }

                    // Rebinds every row so check marks move and second-language rows matching the
                    // new primary become disabled.
                    notifyDataSetChanged()
                    view.postDelayed(dismissPopup, 200L)
                }
            }
        }

        private fun bindSecondLangItem(info: Tags) {
            val isSelected = info.value == currentSecondLang
            selectIcon.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE

            // The play-zone notice shows on each non-empty second-language row when the account
            // cannot multi-select.
            playZoneText.visibility = if (canMultiSelect || info.value.isEmpty()) View.GONE else View.VISIBLE

            // Disables the row matching the current primary language; a disabled view does not run
            // its click listener, so the same language cannot be chosen for both.
            itemView.isEnabled = info.value != currentLang

            itemView.setOnClickListener { view -> onSecondLangClick(isSelected, info, view) }
        }

        private fun onSecondLangClick(isSelected: Boolean, info: Tags, view: View) {
            when {
                isSelected -> {
                    view.postDelayed(dismissPopup, 200L)
                }
                AccountSession.sharedInstance.isGuest() -> {
                    PromptDialogs.showSignInPrompt(context,
                            context.getString(R.string.play_zone_limit),
                            context.getString(R.string.log_in_with_7_days_free_trial_tip),
                            callToSigningButton = CallToSigningEvent.CallToSigningButton.ALERT_EVENT,
                            buttonAction = ButtonClickTracker.ButtonAction.minor_subtitle_to_sign_up)
                }
                // canMultiSelect was fixed at construction, so the live account check lets a user
                // who became premium or trial since then pass; forceMultiLang passes through
                // canMultiSelect.
                !canMultiSelect && !AccountSession.sharedInstance.isPremiumOrTrial() -> {
                    PromptDialogs.showUpgradePrompt(context,
                            description = context.getString(R.string.upgrade_tip_multiple_subtitle),
                            buttonAction = ButtonClickTracker.ButtonAction.minor_subtitle_to_upgrade)
                }
                else -> {
                    if (callbacks.hasListeners()) {
                        currentSecondLang = info.value
                        callbacks.get().onSecondLangSelected(currentSecondLang)
                    }

                    notifyDataSetChanged()
                    view.postDelayed(dismissPopup, 200L)
                }
            }
        }

        fun bind(wrapper: ItemWrapper) {
            langText.text = wrapper.text
            if (wrapper.isSecondLang) {
                bindSecondLangItem(wrapper.subtitleInfo)
            } else {
                bindPrimaryLangItem(wrapper.subtitleInfo)
            }
        }
    }

    inner class TitleHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val titleView: TextView = itemView.findViewById(R.id.text_title)

        fun bindTitle(title: String) {
            titleView.text = title
        }
    }

    inner class SwitchHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val switchView: SwitchCompat = itemView.findViewById(R.id.switch_background)

        /**
         * Row taps flip the switch, which runs the checked-change listener set in bind, so both
         * the row and the switch end in onSwitchChanged.
         */
        private fun toggleSwitch(view: View) {
            switchView.isChecked = !switchView.isChecked
        }

        private fun onSwitchChanged(button: CompoundButton, isChecked: Boolean) {
            // Stored so later rebinds, such as those after a language click, show the latest
            // switch state.
            subtitleEnabled = isChecked
            callbacks.get().onSubtitleToggled(subtitleEnabled)
        }

        fun bind(isChecked: Boolean) {
            switchView.isChecked = isChecked
            itemView.setOnClickListener { view -> toggleSwitch(view) }
            switchView.setOnCheckedChangeListener { button, isChecked -> onSwitchChanged(button, isChecked) }
        }
    }
}
