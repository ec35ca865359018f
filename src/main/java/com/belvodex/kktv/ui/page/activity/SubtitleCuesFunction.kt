/*
 * Function object that passes subtitle cues, grouped under string keys in a HashMap, to the
 * activity's setLearningSubtitles. Invoking it is the same as calling handleSubtitleCuesLoaded.
 */
package com.belvodex.kktv.ui.page.activity

import com.google.android.exoplayer2.text.webvtt.WebvttCue
import java.util.HashMap

/**
 * Handles receiving subtitle schedule
 */
class SubtitleCuesFunction internal constructor(private val activity: NewPlayerActivity) :
    (HashMap<String, List<WebvttCue>>) -> Unit {
    fun handleSubtitleCuesLoaded(cues: HashMap<String, List<WebvttCue>>) {
        activity.setLearningSubtitles(cues)
    }

    override fun invoke(cues: HashMap<String, List<WebvttCue>>) {
        handleSubtitleCuesLoaded(cues)
    }
}
