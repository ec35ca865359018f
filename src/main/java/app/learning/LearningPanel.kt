/*
 * Drives a subtitle panel beside the player for language learning. It turns raw WebVTT cues per
 * language into paired, time-aligned rows, hands them to a RecyclerView adapter and keeps the
 * highlighted row in step with playback. Data flows from cueMap through updateCues into
 * buildCueMaps; then swapLanguages and refreshList choose which lists the adapter shows.
 * syncToPlayback, advancePrimaryCue and advanceSecondaryCue move currentIndex, and seeks and mode
 * changes go out through the listener. Shared flags such as learningActive, repeatOn and noCues
 * gate the entry points. updateCues must run after cueMap is filled before the panel has rows to
 * show, and closeLearning undoes the layout and visibility changes made by enterLearningMode.
 */
package app.learning

import account.AccountSession
import analytics.ContextTracker
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.pip.DpUtils
import app.player.menu.SubtitleMenuAdapter
import app.util.LanguageNameProvider
import listener.ListenerHolder
import com.google.android.exoplayer2.text.webvtt.WebvttCue
import com.belvodex.kktv.R
import kotlin.math.max
import kotlin.math.min

/**
 * Controller for the language-learning subtitle panel beside the player: the dual-language cue
 * list, scroll and repeat modes, repeat-section looping and the language switch.
 * Playback interaction goes through [PanelListener].
 */
class LearningPanel(
    private val trigger: View,
    private val learningLayout: ViewGroup,
    private val playerLayout: ViewGroup,
    private val subtitleButton: View,
    private val episodesButton: View,
    private val tracking: ContextTracker
) : ListenerHolder<LearningPanel.PanelListener>() {

    // region State flags

    private var learningActive = false
    /**
     * Copied from updateCues' subtitleNotSynced; when true, the fallback branch of swapLanguages
     * never assigns a secondary language.
     */
    private var singleLanguage = false
    /**
     * True when cueMap was empty at the last updateCues, or when refreshList built no lists. It
     * blocks the trigger from entering learning mode and selects the "off" trigger icon.
     */
    private var noCues = false
    /**
     * One-shot flags: advanceSecondaryCue consumes primaryActive and advancePrimaryCue consumes
     * secondaryActive, so a set flag swallows the next advance from the other side. syncToPlayback
     * also sets them from whether the position falls inside the row's cue.
     */
    private var primaryActive = false
    private var secondaryActive = false
    private var canLearn = false
    /**
     * Holds updateCues' isDownloaded and lets the trigger open learning mode without a premium or
     * trial account.
     */
    private var autoStart = false
    /**
     * When true, both advance methods return at once and checkRepeatSection loops the selected
     * row; closeLearning turns it off.
     */
    private var repeatOn = false

    // endregion

    // region Cue model

    /** One phrase from WebVTT. Times are inclusive microsecond offsets, as the WebVTT cues give them. */
    class SubtitleCue(val text: String, val startTime: Long, val endTime: Long)

    /**
     * Aligned rows keyed by language. In the dual case buildCueMaps always adds to both lists in
     * pairs, so they have equal length and one index addresses a matching row in each.
     */
    private var cues: MutableMap<String, List<SubtitleCue>> = mutableMapOf()
    /**
     * Unaligned copies of each language's cues in source order, used when only a primary language
     * is shown.
     */
    private var singleCues: MutableMap<String, List<SubtitleCue>> = mutableMapOf()
    /**
     * A value of -1 means no row is selected; both advance methods return while it is negative.
     */
    private var currentIndex = -1
    /**
     * Delay before the hint hides after scrolling stops or after the repeat button is pressed.
     */
    private val hideDelayMs = 2000L
    /**
     * An empty string means the slot is unused. closeLearning empties both, which makes
     * getCueCount return 0 and hasBothLanguages return false.
     */
    private var primaryLang = ""
    private var secondaryLang = ""

    // Raw WebVTT cues per language.
    var cueMap: HashMap<String, List<WebvttCue>> = HashMap()
    /**
     * Section as (start, end) from sectionByPosition for the selected row; checkRepeatSection
     * seeks back to the start once the position passes the end.
     */
    private var repeatSection: Pair<Int, Int> = Pair(0, 0)
    /**
     * Repeat count per adapter row position; closeLearning reports how many rows were repeated and
     * the total, then clears it.
     */
    private var repeatCount: HashMap<Int, Int> = HashMap()

    // endregion

    // region Mode

    enum class Mode { SCROLL, REPEAT }

    /**
     * Chooses the hint text. Dragging the list sets SCROLL and the repeat button sets REPEAT. Only
     * in SCROLL does hideRunnable scroll back to the current row.
     */
    var mode: Mode = Mode.SCROLL

    // endregion

    // region Views

    private val hintView: TextView =
        learningLayout.findViewById(R.id.learning_text_hint)
    private val layoutSwitch: View =
        learningLayout.findViewById(R.id.layout_learning_switch)
    private val switchLabel: TextView =
        learningLayout.findViewById(R.id.learning_switch)
    private val repeatButton: ImageView =
        learningLayout.findViewById(R.id.btn_repeat)
    private val reportButton: ImageView =
        learningLayout.findViewById(R.id.btn_report)
    private val closeButton: ImageView =
        learningLayout.findViewById(R.id.btn_close)
    private val recyclerView: RecyclerView =
        learningLayout.findViewById(R.id.learning_recycler_view)

    // endregion

    // region Handlers

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Hides the hint and restores the toolbar. In SCROLL mode it also returns the list to
     * currentIndex, so the view goes back to the playback row after the user browses.
     */
    private val hideRunnable = Runnable {
        if (hintView.isVisible) {
            updateHint(false)
            if (mode == Mode.SCROLL) scrollToCue(currentIndex)
        }
    }
    /**
     * Handler() binds to the looper of the thread that builds this object, so construction needs a
     * thread with a Looper.
     */
    private val syncHandler = Handler()
    /**
     * Runs the sync only while learning mode is active, so a debounced call that fires after
     * closing does nothing.
     */
    private val syncRunnable = Runnable {
        if (learningActive) syncToPlayback()
    }

    // endregion

    // region Scroll listener
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        // While the hint is showing, syncToPlayback returns early, so the user's scroll position
        // is kept until the hide timer runs.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                // When scrolling stops, the 2 s hide timer restarts, so the hint stays up for 2 s
                // after the last movement.
                RecyclerView.SCROLL_STATE_IDLE -> {
                    if (hintView.isVisible) {
                        mainHandler.removeCallbacks(hideRunnable)
                        mainHandler.postDelayed(hideRunnable, hideDelayMs)
                    }
                }
                // Any drag cancels the pending hide, switches to SCROLL and shows the scroll hint,
                // which hides the toolbar buttons.
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    mainHandler.removeCallbacks(hideRunnable)
                    mode = Mode.SCROLL
                    updateHint(true)
                }
            }
        }
    }
    // endregion

    // region Item decoration
    private class ItemSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // Only the first row gets the 4 dp top inset; all other rows keep the default offsets.
            if (parent.layoutManager?.getPosition(view) == 0) {
                outRect.top = DpUtils.dpToPx(4, view.context)
            }
        }
    }
    // endregion

    private val adapter: SubtitleMenuAdapter = SubtitleMenuAdapter { selected ->
        currentIndex = selected
        // Setting both flags makes the next advance from each side a no-op, so the tapped row is
        // not skipped right after the seek.
        primaryActive = true
        secondaryActive = true
        // Cancels any pending hide and hides the hint now, so the following sync and scroll are
        // not blocked.
        recyclerView.handler.removeCallbacks(hideRunnable)
        updateHint(false)
        refreshSelection(true)
        // Section start of the tapped row. For example, a primary start of 12500 and a secondary
        // start of 12000 give min(12, 12) = 12.
        val seekTarget = sectionStart(selected)
        // Without a listener the selection still changes, but nothing is seeked or tracked.
        listener ?: return@SubtitleMenuAdapter
        if (seekTarget >= 0) {
            tracking.trackLearningSubtitleClicked(listener!!.currentPosition, seekTarget)
            listener!!.onRepeatSectionSeek(seekTarget)
            // With repeat on, the tapped row becomes the looped section and counts as one repeat.
            if (isRepeatOn) {
                incrementRepeatCount(selected)
                repeatSection = sectionByPosition(selected)
            }
        }
    }

    /**
     * The scroll listener, spacing, vertical layout manager and adapter are wired once, before any
     * cue data arrives.
     */
    init {
        recyclerView.addOnScrollListener(scrollListener)
        recyclerView.addItemDecoration(ItemSpacingDecoration())
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        // Menu open routing
        trigger.setOnClickListener {
            // Downloaded episodes enter through autoStart, which holds updateCues' isDownloaded.
            // Without cues, even premium users are routed to onStart or onOpen.
            if (!noCues && (AccountSession.sharedInstance.isPremiumOrTrial() || autoStart)) {
                // Entered only when cues exist and the user is premium or on trial, or the episode
                // is downloaded.
                enterLearningMode()
            } else if (listener != null) {
                // Otherwise guests are sent to onStart and signed-in users to onOpen; without a
                // listener the click does nothing.
                if (AccountSession.sharedInstance.isGuest()) {
                    listener?.onStart()
                } else {
                    listener?.onOpen()
                }
            }
        }
        reportButton.setOnClickListener { listener?.onReport() }

        // Menu close button
        closeButton.setOnClickListener { closeLearning() }

        // Switch language for learning mode
        layoutSwitch.setOnClickListener { reloadCues() }

        // Repeat section / learning
        repeatButton.setOnClickListener { v ->
            repeatOn = !repeatOn
            // Each press flips repeat, tells the host, shows the REPEAT hint for 2 s and takes the
            // section from the adapter's selected row.
            listener?.onRepeatToggled(repeatOn)
            mainHandler.removeCallbacks(hideRunnable)
            mode = Mode.REPEAT
            updateHint(show = true)
            mainHandler.postDelayed(hideRunnable, hideDelayMs)
            repeatSection = sectionByPosition(adapter.getSelectedPosition())
            repeatButton.setImageDrawable(
                ContextCompat.getDrawable(
                    v.context,
                    if (repeatOn) R.drawable.ic_ico_repeat_on else R.drawable.ic_ico_repeat_off
                )
            )
            // Turning repeat on counts the first pass of the current row.
            if (repeatOn) incrementRepeatCount(adapter.getSelectedPosition())
        }
    }

    /**
     * Returns 0 when no listener is set, which makes a sync match the first row.
     */
    private fun currentPosition(): Int = listener?.currentPosition ?: 0

    // region Repeat tracking

    private fun incrementRepeatCount(position: Int) {
        // A position's first repeat stores 1 and each later one adds 1.
        if (repeatCount.containsKey(position)) repeatCount[position] = repeatCount[position]!! + 1
        else repeatCount[position] = 1
    }

    // endregion

    // region Cue construction from raw WebVTT

    private fun buildCueMaps(vttMap: HashMap<String, List<WebvttCue>>) {
        // Both maps are cleared first, so languages missing from the new input do not linger. With
        // zero or more than two languages they stay empty.
        cues.clear()
        singleCues.clear()

        when (vttMap.size) {
            1 -> {
                // Single language track: convert to SubtitleCue list
                val langCues = mutableListOf<SubtitleCue>()
                vttMap[vttMap.keys.first()]?.forEach {
                    langCues.add(SubtitleCue(it.text.toString(), it.startTime, it.endTime))
                }
                cues[vttMap.keys.first()] = langCues
                // singleCues gets its own list with the same content as the aligned
                // single-language list.
                val rawLangCues = mutableListOf<SubtitleCue>()
                vttMap[vttMap.keys.first()]?.forEach {
                    rawLangCues.add(SubtitleCue(it.text.toString(), it.startTime, it.endTime))
                }
                singleCues[vttMap.keys.first()] = rawLangCues
            }
            2 -> {
                // Dual language: time-align primary/secondary cues
                val primaryWebvtt = vttMap[vttMap.keys.first()]!!
                val secondaryWebvtt = vttMap[vttMap.keys.last()]!!
                var pi = 0
                var si = 0
                // ph and sh are the current heads of each list. Reading index 0 needs both lists
                // to be non-empty, which updateCues' allValid check ensures before this call.
                var ph = primaryWebvtt[pi]
                var sh = secondaryWebvtt[si]

                val primaryAligned = mutableListOf<SubtitleCue>()
                val secondaryAligned = mutableListOf<SubtitleCue>()
                // lastEmit is the anchor: the longer of two overlapping heads. lastContent
                // collects the other language's cues that start before 85% of the anchor.
                var lastEmit: WebvttCue? = null
                var lastContent = ""

                // The loop runs until every cue of both lists has been placed in a row or merged
                // into one.
                while (pi < primaryWebvtt.size || si < secondaryWebvtt.size) {
                    if (lastEmit != null) {
                        // Example with a primary anchor at 1000–5000: paddedEnd is 4400. Secondary
                        // cues A (start 1200) and B (start 3100) are both absorbed. The row then
                        // holds the primary text with secondary "AB", since the joining newlines
                        // are removed, timed 1000–5000.
                        if (lastEmit == ph) {
                            // When si reaches the end, sh is no longer refreshed, so the si bound
                            // stops the last secondary cue from being absorbed twice.
                            if (sh.startTime <= paddedEnd(lastEmit!!) && si < secondaryWebvtt.size) {
                                lastContent += "\n${sh.text}"; si++
                            } else {
                                secondaryAligned.add(SubtitleCue(lastContent.replace("\n", ""), lastEmit!!.startTime, lastEmit!!.endTime))
                                primaryAligned.add(SubtitleCue(lastEmit!!.text.toString(), lastEmit!!.startTime, lastEmit!!.endTime))
                                pi++; lastContent = ""; lastEmit = null
                            }
                        } else {
                            // Mirror case: a secondary anchor absorbs primary cues that start at
                            // or before its padded end, then emits one row timed by the anchor.
                            if (ph.startTime <= paddedEnd(lastEmit!!) && pi < primaryWebvtt.size) {
                                lastContent += "\n${ph.text}"; pi++
                            } else {
                                primaryAligned.add(SubtitleCue(lastContent.replace("\n", ""), lastEmit!!.startTime, lastEmit!!.endTime))
                                secondaryAligned.add(SubtitleCue(lastEmit!!.text.toString(), lastEmit!!.startTime, lastEmit!!.endTime))
                                si++; lastContent = ""; lastEmit = null
                            }
                        }
                    } else if (pi < primaryWebvtt.size && si < secondaryWebvtt.size) {
                        when {
                            // ph starts before sh ends, so the heads may overlap.
                            ph.startTime < sh.endTime -> when {
                                // sh begins at or after ph ends, so ph gets its own row with an
                                // empty secondary line.
                                sh.startTime >= ph.endTime -> {
                                    primaryAligned.add(SubtitleCue(ph.text.toString(), ph.startTime, ph.endTime))
                                    secondaryAligned.add(SubtitleCue("", ph.startTime, ph.endTime))
                                    pi++
                                }

                                // On overlap the longer cue becomes the anchor; equal durations
                                // pick the primary cue, because its branch is checked first.
                                cueDuration(ph) >= cueDuration(sh) -> lastEmit = ph
                                cueDuration(sh) >= cueDuration(ph) -> lastEmit = sh
                            }
                            else -> {
                                // ph starts at or after sh ends, so sh gets its own row with an
                                // empty primary line.
                                secondaryAligned.add(SubtitleCue(sh.text.toString(), sh.startTime, sh.endTime))
                                primaryAligned.add(SubtitleCue("", sh.startTime, sh.endTime))
                                si++
                            }
                        }
                    } else if (pi < primaryWebvtt.size) {
                        // Only primary cues remain; each gets a row with an empty secondary line.
                        secondaryAligned.add(SubtitleCue("", ph.startTime, ph.endTime))
                        primaryAligned.add(SubtitleCue(ph.text.toString(), ph.startTime, ph.endTime))
                        pi++
                    } else {
                        // Only secondary cues remain; each gets a row with an empty primary line.
                        primaryAligned.add(SubtitleCue("", sh.startTime, sh.endTime))
                        secondaryAligned.add(SubtitleCue(sh.text.toString(), sh.startTime, sh.endTime))
                        si++
                    }

                    // Heads are refreshed only while in range, so a finished side keeps its last
                    // cue as a stale head.
                    if (pi < primaryWebvtt.size) ph = primaryWebvtt[pi]
                    if (si < secondaryWebvtt.size) sh = secondaryWebvtt[si]
                }

                cues[vttMap.keys.first()] = primaryAligned
                cues[vttMap.keys.last()] = secondaryAligned

                // Raw copies for single-language display
                val cuesRawPrimary = mutableListOf<SubtitleCue>()
                // Raw copies keep each language's own cue boundaries for single-language display.
                vttMap[vttMap.keys.first()]?.forEach {
                    cuesRawPrimary.add(SubtitleCue(it.text.toString(), it.startTime, it.endTime))
                }
                val cuesRawSecondary = mutableListOf<SubtitleCue>()
                vttMap[vttMap.keys.last()]?.forEach {
                    cuesRawSecondary.add(SubtitleCue(it.text.toString(), it.startTime, it.endTime))
                }
                singleCues[vttMap.keys.first()] = cuesRawPrimary
                singleCues[vttMap.keys.last()] = cuesRawSecondary
            }
        }
    }

    // endregion

    // region Time utilities

    /** Point at 85% of the cue's duration. */
    private fun paddedEnd(cue: WebvttCue): Long {
        // Example: a cue at 1000–5000 has a duration of 4000, so the result is 1000 + 3400 = 4400.
        val dur = cue.endTime - cue.startTime
        return (cue.startTime + dur * 0.85).toLong()
    }

    private fun cueDuration(cue: WebvttCue): Long = cue.endTime - cue.startTime

    /** Builds the switch button label: "L2/L1" when both languages active, else just primary. */
    private fun buildSwitchLabel(): String =
        if (primaryLang.isNotEmpty() && secondaryLang.isNotEmpty())
            "${LanguageNameProvider.getDisplayName(switchLabel.context, secondaryLang)}/${LanguageNameProvider.getDisplayName(switchLabel.context, primaryLang)}"
        else
            LanguageNameProvider.getDisplayName(switchLabel.context, primaryLang)

    /** Returns the [start, end] of the cue's section in seconds. */
    private fun sectionByPosition(position: Int): Pair<Int, Int> = when {
        // The section spans the earliest start and the latest end of the row's two cues, each
        // divided by 1000 and truncated. For example, 12500–15800 and 12000–16200 give (12, 16).
        hasBothLanguages() -> Pair(
            min((cues[cues.keys.first()]!![position].startTime / 1000.0f).toInt(), (cues[cues.keys.last()]!![position].startTime / 1000.0f).toInt()),
            max((cues[cues.keys.first()]!![position].endTime / 1000.0f).toInt(), (cues[cues.keys.last()]!![position].endTime / 1000.0f).toInt())
        )
        // With only a primary language, the bounds come from that language's raw cue.
        primaryLang.isNotEmpty() -> Pair(
            (singleCues[primaryLang]!![position].startTime / 1000.0f).toInt(),
            (singleCues[primaryLang]!![position].endTime / 1000.0f).toInt()
        )
        else -> Pair(0, 0)
    }

    /** Start of the cue's section in seconds. */
    private fun sectionStart(position: Int): Int = sectionByPosition(position).first

    /**
     * Row count of the data currently shown: the aligned list length in dual mode, the raw primary
     * length in single mode, and 0 when no language is chosen.
     */
    private fun getCueCount(): Int = when {
        hasBothLanguages() -> cues[cues.keys.first()]!!.size
        primaryLang.isNotEmpty() -> singleCues[primaryLang]!!.size
        else -> 0
    }

    private fun hasBothLanguages() = primaryLang.isNotEmpty() && secondaryLang.isNotEmpty()

    // endregion

    // region Scrolling / selection

    private fun scrollToCue(index: Int) {
        val lm = recyclerView.layoutManager as LinearLayoutManager
        if (index < lm.itemCount) {
            // Offset places the row near the middle: half the list height minus 68 dp. For
            // example, an 800 px height at density 2 gives 400 − 136 = 264 px.
            val centerOffset = recyclerView.height / 2 - DpUtils.dpToPx(68, trigger.context)
            lm.scrollToPositionWithOffset(index, centerOffset)
        }
    }

    /** Resync currentIndex + active flags to current playback position. */
    private fun syncToPlayback() {
        // Does nothing while the hint is visible, so neither browsing nor the repeat hint is
        // overridden.
        if (hintView.isVisible || cues.isEmpty()) return
        val pos = currentPosition()
        if (pos < 0) return
        var match = -1
        // Scans backward for the last row whose section start is at or below the position. For
        // example, starts 0, 5, 9 with position 7 give row 1; a position before every start falls
        // back to 0.
        for (i in getCueCount() - 1 downTo 0)
            if (pos >= sectionStart(i)) { match = i; break }
        currentIndex = if (match < 0) 0 else match

        when {
            hasBothLanguages() -> {
                val primary = cues[primaryLang]!!
                val secondary = cues[secondaryLang]!!
                // Each flag is true when the position lies within the row's start and end, each
                // divided by 1000 with integer division.
                primaryActive = pos in primary[currentIndex].startTime / 1000..primary[currentIndex].endTime / 1000
                secondaryActive = pos in secondary[currentIndex].startTime / 1000..secondary[currentIndex].endTime / 1000
                refreshSelection(true)
            }
            primaryLang.isNotEmpty() -> {
                val single = singleCues[primaryLang]!!
                primaryActive = pos in single[currentIndex].startTime / 1000..single[currentIndex].endTime / 1000
                refreshSelection(true)
            }
        }
    }

    /** Applies current selection to the adapter, optionally scrolling to it. */
    private fun refreshSelection(scroll: Boolean = true) {
        val bothLangs = hasBothLanguages()
        // Selection is applied only when currentIndex is inside the list that is actually
        // displayed, so -1 or a stale index leaves the adapter unchanged.
        val hasDual = bothLangs && cues.containsKey(primaryLang) && currentIndex >= 0 && currentIndex < cues[primaryLang]!!.size
        val hasSingle = !bothLangs && singleCues.containsKey(primaryLang) && currentIndex >= 0 && currentIndex < singleCues[primaryLang]!!.size
        if (hasDual || hasSingle) {
            adapter.setSelectedPosition(currentIndex)
            if (scroll) scrollToCue(currentIndex)
        }
    }

    // endregion

    // region Menu lifecycle

    /** Pushes the current primary/secondary selection to the host and rebuilds the adapter data. */
    private fun refreshList() {
        // The order matters: notify the host, relabel, rebuild the adapter lists, then sync, so
        // the selection lands on the playback row of the new data.
        if (cues.isEmpty()) return
        listener?.onLanguagesChanged(primaryLang, secondaryLang)
        switchLabel.text = buildSwitchLabel()
        val displayList = mutableListOf<List<SubtitleCue>>()
        if (hasBothLanguages()) {
            displayList.add(cues[primaryLang]!!)
            displayList.add(cues[secondaryLang]!!)
        } else if (primaryLang.isNotEmpty()) displayList.add(singleCues[primaryLang]!!)
        // An empty list marks noCues, which blocks the trigger from entering again until
        // updateCues recomputes it.
        noCues = displayList.isEmpty()
        adapter.setVttList(displayList)
        syncToPlayback()
    }

    /** Enters learning mode: picks languages, scrolls to the current cue, narrows the player and hides controls. */
    private fun enterLearningMode() {
        // Set first because hideControls and syncRunnable both return early while it is false.
        learningActive = true
        // Starting from empty languages, swapLanguages takes its fallback branch: the second key
        // becomes primary and the first secondary, or there is no secondary in single-language
        // mode.
        reloadCues()
        scrollToCue(currentIndex)
        (playerLayout.layoutParams as? ConstraintLayout.LayoutParams)?.let { cp ->
            if (cp.width == ViewGroup.LayoutParams.MATCH_PARENT) cp.width = playerLayout.width - learningLayout.width
        }
        // Hides the trigger, subtitle and episodes buttons.
        hideControls()
        tracking.trackLearningMenuOpen()
        listener?.onLanguagesPersist(primaryLang, secondaryLang)
    }

    /**
     * Shows or hides the hint text for the current mode; the toolbar buttons
     * (layout switch, report, repeat, close) take the opposite visibility.
     */
    private fun updateHint(show: Boolean) {
        hintView.isVisible = show
        // SCROLL mode always shows the scroll hint; otherwise the text follows repeatOn.
        hintView.text = hintView.context.getString(
            when {
                mode == Mode.SCROLL -> R.string.language_learning_scroll_hint
                repeatOn -> R.string.language_learning_repeat_on
                else -> R.string.language_learning_repeat_off
            }
        )
        layoutSwitch.isVisible = !show
        reportButton.isVisible = !show
        repeatButton.isVisible = !show
        closeButton.isVisible = !show
    }

    /** Toggles primary/secondary language assignment and triggers [refreshList]. */
    private fun reloadCues() {
        // Does nothing until buildCueMaps has produced rows.
        if (cues.isEmpty()) return
        swapLanguages()
        refreshList()
    }

    /** Cycles the language choice based on the current assignment. */
    private fun swapLanguages() {
        // With fewer than two languages, the only key becomes primary with no secondary; an empty
        // map leaves the languages unchanged.
        if (cueMap.size < 2) { cueMap.keys.firstOrNull()?.let { primaryLang = it; secondaryLang = "" }; return }
        val firstKey = cueMap.keys.elementAt(0)
        val secondKey = cueMap.keys.elementAt(1)
        // The cycle is (second, first) → (second, none) → (first, none) → (second, first). With
        // singleLanguage it alternates between (second, none) and (first, none).
        when {
            // Both shown: keep only the second language
            primaryLang == secondKey && secondaryLang == firstKey -> {
                primaryLang = secondKey; secondaryLang = ""
            }
            // Only the second language: switch to the first
            primaryLang == secondKey && secondaryLang.isEmpty() -> {
                primaryLang = firstKey
            }
            // Second language first, the first as secondary unless single-language mode
            else -> {
                primaryLang = secondKey
                secondaryLang = if (singleLanguage) "" else firstKey
            }
        }
    }

    /** Hides subtitle and episode buttons (and the trigger) while learning mode is active. */
    fun hideControls() {
        // Only acts while learning mode is active, so calls from outside cannot hide controls when
        // the panel is closed.
        if (!learningActive) return
        trigger.visibility = View.GONE
        subtitleButton.visibility = View.GONE
        episodesButton.visibility = View.GONE
    }

    /** Swaps the trigger icon between "language" (learning available) and "no-language" (unavailable). */
    private fun updateLearningIcon() {
        // The icon reflects noCues as last set by updateCues or refreshList.
        trigger.findViewById<ImageView>(R.id.icon_open_learning).setImageResource(
            if (noCues) R.drawable.ic_ico_learning_language_off else R.drawable.ic_ico_learning_language_on
        )
    }

    /**
     * Leaves learning mode: turns repeat off, clears the languages, restores the player width
     * and the hidden controls, reports repeat counts and notifies the host.
     */
    fun closeLearning() {
        // The guard keeps a second close from reporting or notifying again.
        if (!learningActive) return
        learningActive = false
        repeatOn = false
        listener?.onRepeatToggled(repeatOn)
        // Clearing both languages makes the next entry start the swap cycle from its fallback
        // branch.
        primaryLang = ""
        secondaryLang = ""
        (playerLayout.layoutParams as? ConstraintLayout.LayoutParams)?.width = ViewGroup.LayoutParams.MATCH_PARENT
        trigger.visibility = View.VISIBLE
        subtitleButton.visibility = View.VISIBLE
        episodesButton.visibility = View.VISIBLE
        // Reports the number of distinct rows repeated and the sum of all their counts, before the
        // counts are cleared.
        tracking.trackLearningMenuClose(repeatCount.size, repeatCount.values.sum())
        repeatCount.clear()
        listener?.onDismiss()
    }

    // endregion

    // region Public API

    /** True if learning was active and was dismissed. */
    fun dismissIfActive(): Boolean {
        // Returns true only when a close actually happened.
        if (learningActive) { closeLearning(); return true }
        return false
    }

    fun reset() {
        // Clears the selection and scrolls to the top; closeLearning is a no-op when the panel is
        // not active.
        currentIndex = -1
        recyclerView.scrollToPosition(0)
        closeLearning()
    }

    /** Recompute trigger visibility/icon from current cue data and player capabilities. */
    fun updateCues(isDownloaded: Boolean, subtitleNotSynced: Boolean, hasSubtitleResource: Boolean, isLive: Boolean) {
        // These stored flags are read later by swapLanguages and by the trigger's click routing.
        singleLanguage = subtitleNotSynced
        canLearn = hasSubtitleResource
        autoStart = isDownloaded
        noCues = cueMap.isEmpty()
        // Every language must have at least one cue; buildCueMaps reads index 0 of both lists and
        // relies on this.
        val allValid = cueMap.isNotEmpty() && cueMap.filter { it.value.isNotEmpty() }.size == cueMap.size
        // INVISIBLE keeps the trigger's layout space. It is shown only when the panel is closed,
        // subtitles are synced, a resource exists, playback is not live and every language has
        // cues.
        trigger.visibility = if (!learningActive && !subtitleNotSynced && hasSubtitleResource && !isLive && allValid) View.VISIBLE else View.INVISIBLE
        updateLearningIcon()
        tracking.trackLearningButtonEnable(cueMap.isNotEmpty())
        // Invalid data returns here, leaving the previously built cue maps untouched.
        if (!allValid) return
        buildCueMaps(cueMap)
        primaryActive = true
        secondaryActive = true
        // While the panel is open, the adapter is rebuilt at once with the new rows.
        if (learningActive) refreshList()
    }

    /**
     * Advances the selection to the next row, only with two languages shown and repeat off.
     */
    fun advancePrimaryCue() {
        if (cues.isEmpty() || singleCues.isEmpty() || !hasBothLanguages() || currentIndex < 0 || repeatOn) return
        // Skip this advance once while the secondary flag is set
        if (secondaryActive) { secondaryActive = false; return }
        if (currentIndex + 1 >= getCueCount()) return

        // Stay on the current cue while playback is still inside it
        val pos = currentPosition()
        val overlap = cues[secondaryLang]!!
        val secStart = (overlap[currentIndex].startTime / 1000).toInt()
        val secEnd = (overlap[currentIndex].endTime / 1000).toInt()
        // Example: a secondary row spanning 10–20 gives 10 + 9.5 → 19, so positions 11 to 18 keep
        // the current row, while 10 or 19 and above advance.
        val nextStart = (secStart + (secEnd - secStart).toFloat() * 0.95).toInt()
        if (pos in (secStart + 1)..<nextStart) return

        currentIndex++
        refreshSelection(scroll = !hintView.isVisible && learningActive)
        // Mark the primary line active if the next one has text
        if (hasBothLanguages()) {
            val primary = cues[primaryLang]!!
            // The next row's primary line is marked active only if it has text; blank filler lines
            // leave the flag unchanged.
            if (primary[currentIndex].text.isNotEmpty()) primaryActive = true
        }
    }

    /** Debounced playback-sync; schedules [syncRunnable] 100 ms after the last call. */
    fun scheduleSync() {
        // Repeated calls within 100 ms collapse into one sync.
        syncHandler.removeCallbacks(syncRunnable)
        syncHandler.postDelayed(syncRunnable, 100)
    }

    fun advanceSecondaryCue() {
        // Unlike advancePrimaryCue, this also works with a single language, using the raw primary
        // list.
        if (cues.isEmpty() || singleCues.isEmpty() || currentIndex < 0 || repeatOn) return
        // Skip this advance once while the primary flag is set
        if (primaryActive) { primaryActive = false; return }
        if (currentIndex + 1 >= getCueCount()) return

        val pos = currentPosition()
        val map = if (hasBothLanguages()) cues else singleCues
        val primary = map[primaryLang]!!
        val primStart = (primary[currentIndex].startTime / 1000).toInt()
        val primEnd = (primary[currentIndex].endTime / 1000).toInt()
        val nextStart = (primStart + (primEnd - primStart).toFloat() * 0.95).toInt()
        // Example: a primary row spanning 30–34 gives 30 + 3.8 → 33, so positions 31 and 32 keep
        // the current row.
        if (pos in (primStart + 1)..<nextStart) return

        currentIndex++
        refreshSelection(scroll = !hintView.isVisible && learningActive)
        if (hasBothLanguages()) {
            val secondary = cues[secondaryLang]!!
            // The next row's secondary line is marked active only if it has text.
            if (secondary[currentIndex].text.isNotEmpty()) secondaryActive = true
        }
    }

    val isRepeatOn: Boolean get() = repeatOn
    val isLearningActive: Boolean get() = learningActive

    /**
     * Removes pending callbacks so neither the sync nor the hint hide runs after teardown.
     */
    fun onDestroy() {
        syncHandler.removeCallbacks(syncRunnable)
        mainHandler.removeCallbacks(hideRunnable)
    }

    /**
     * If repeat section is active, fires once the playback has moved past the section's end,
     * jumping back to the section start.
     */
    fun checkRepeatSection(currentPositionSec: Int, callback: (Int) -> Unit) {
        // Example: with section (12, 16), position 16 does nothing, while 17 calls back with 12
        // and counts a repeat for the adapter's selected row.
        if (!repeatOn || currentPositionSec <= repeatSection.second) return
        callback(repeatSection.first)
        incrementRepeatCount(adapter.getSelectedPosition())
    }

    // endregion

    // region Listener

    interface PanelListener {
        /**
         * Read by syncToPlayback, the advance methods and tracking, and compared against section
         * values derived by dividing cue times by 1000.
         */
        val currentPosition: Int
        fun onStart()
        fun onOpen()
        fun onDismiss()
        fun onReport()
        fun onRepeatToggled(on: Boolean)
        /**
         * Receives the start value from sectionByPosition for a tapped row.
         */
        fun onRepeatSectionSeek(seconds: Int)
        /**
         * Called by refreshList each time the adapter data is rebuilt; onLanguagesPersist is
         * called only when the panel opens.
         */
        fun onLanguagesChanged(primary: String, secondary: String)
        fun onLanguagesPersist(primary: String, secondary: String)
    }

    // endregion
}
