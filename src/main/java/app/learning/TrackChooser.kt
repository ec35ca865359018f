/*
 * Drives the player's audio and subtitle menu. show() decides whether the chooser view is visible,
 * rebuilds the subtitle candidate list, and settles the primary subtitle, secondary subtitle and
 * audio track; it then makes a tap open a full-height popup. The popup holds a subtitle list on
 * the right and, when there are at least two audio tracks, an audio list to its left. Each list is
 * fed by an adapter whose callbacks lead to setSubtitle, setSecondarySubtitle, setSubtitleEnabled
 * or the audio field. Choices are saved through SubtitleLanguageHelper and reported to the
 * TrackListener together with the previous value. Only show() assigns informationList, so the
 * setters need an earlier show() that did not return early.
 */
package app.learning

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import listener.ListenerHolder
import app.media.SubtitleLanguageHelper
import app.model2.Tags
import app.player.menu.AudioMenuAdapter
import app.player.menu.SubtitleMenuAdapter2
import app.pip.DpUtils
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer.PlayerState
import settings.AppSettings
import java.lang.reflect.Field
import java.util.Locale

/**
 * 音訊與字幕選擇器
 */
class TrackChooser(private val chooser: View) : ListenerHolder<TrackChooser.TrackListener>() {

    /**
     * Holds the filtered subtitle tags plus one tag built from the episode's embedded subtitle.
     * Every resolve and save step matches against this list, not the raw input.
     */
    private lateinit var informationList: ArrayList<Tags>

    /**
     * Kept across show() calls, and resolveSubtitle starts from it, so a later episode can carry
     * the language over.
     */
    private var subtitle: String = ""
    private var secondarySubtitle: String = ""
    /**
     * Overwritten on every show(): the first track when there are at least two, otherwise empty.
     */
    var audio: String = ""
    private var subtitleEnabled = false
    var playState: PlayerState = PlayerState.PAUSED

    private var popupWindow : PopupWindow? = null
    // 使用者是否選擇過字幕
    private var subtitleChosen = false

    /**
     * The enabled switch is read from here at construction, and every save below goes through it.
     */
    private val subtitlePreference = SubtitleLanguageHelper()

    init {
        subtitleEnabled = subtitlePreference.isEnabled()
    }

    fun isSubtitleEnabled(): Boolean {
        return subtitleEnabled
    }

    /**
     * Returns true only when a showing popup was actually closed.
     */
    fun dismissMenu(): Boolean {
        if (popupWindow != null && popupWindow!!.isShowing) {
            popupWindow!!.dismiss()
            return true
        }
        return false
    }

    fun show(activity: Activity, episode: Episode, subtitles: ArrayList<Tags>, audios: ArrayList<String>, anchorView: View, window: Window, subtitleIsHost: Boolean, isLive: Boolean) {
        // With no subtitles and at most one audio track there is nothing to choose. The view is
        // hidden and the earlier state, including informationList, is left as it was.
        if (subtitles.isEmpty() && audios.size < 2) {
            chooser.visibility = View.GONE
            return
        }
        informationList = filterSubtitles(subtitles)
        val defaultSubTag = Tags("", episode.embeddedSubtitle, "")
        informationList.add(defaultSubTag)

        // The primary subtitle is resolved and validated before the secondary one, because
        // resolveSecondarySubtitle rejects a value equal to the primary.
        subtitle = resolveSubtitle(subtitle, episode, informationList)
        // 处理字幕
        subtitle = validateSubtitle(subtitle, informationList)
        // secondSubtitle
        secondarySubtitle = resolveSecondarySubtitle(secondarySubtitle, informationList)
        // 处理音频
        audio = if (audios.size > 1) audios[0] else ""

        // Closes any menu built for an earlier call, since its adapters are bound to the old
        // lists.
        popupWindow?.dismiss()
        chooser.visibility = View.VISIBLE
        // The listener captures this call's arguments, so each tap builds the menu for the latest
        // show().
        chooser.setOnClickListener { view ->
            showMenu(this, window, activity, subtitles, episode, subtitleIsHost, isLive,audios,anchorView,view)
        }
    }

    private fun resolveSubtitle(currentSubtitle: String, episode: Episode, info: ArrayList<Tags>): String {
        // With no current value: a lone zh entry wins, a user who has already picked once gets
        // empty, and otherwise the helper picks starting from the episode default. A current value
        // still in the list goes through the helper again; one not in the list falls back to the
        // episode default, which validateSubtitle then checks.
        return when {
            currentSubtitle.isEmpty() -> {
                if (info.size == 1 && info[0].value == "zh") {
                    // 只有内封字幕时，直接选用 zh
                    "zh"
                } else if (subtitleChosen) {
                    "" // 使用者已选过字幕，不再套用预设
                } else {
                    pickSubtitle(episode.defaultSubtitle,info,true)
                }
            }
            info.any { it.value == currentSubtitle } -> pickSubtitle(currentSubtitle,info,true) // 沿用之前的选择
            else -> episode.defaultSubtitle // 如果没找到，回退到默认字幕
        }
    }

    private fun resolveSecondarySubtitle(currentSecondSubtitle: String, info: ArrayList<Tags>): String {
        // Example: if the primary is en and the previous secondary is en, the result is empty; a
        // previous secondary ja that is present in the list is passed to the helper with remain
        // false.
        return when {
            info.any { it.value == currentSecondSubtitle } && subtitle != currentSecondSubtitle -> pickSubtitle(currentSecondSubtitle,info,false) // 沿用之前的选择
            else -> "" // 否则不显示第二字幕
        }
    }

    private fun pickSubtitle(saving:String,info: ArrayList<Tags>,remain:Boolean): String {
        return subtitlePreference.chooseLanguage(info, saving, remain)
    }

    private fun validateSubtitle(current: String, info: ArrayList<Tags>): String {
        // Example: current ja with the list en, zh-tw gives en, and an empty list gives empty.
        // When called from show() the list always holds the appended embedded tag, so it is never
        // empty there.
        return if (info.none { current == it.value }) {
            if (info.isEmpty()) "" else info[0].value
        } else {
            current
        }
    }

    private fun filterSubtitles(subtitles: ArrayList<Tags>): ArrayList<Tags> {
        val ret = ArrayList<Tags>()
        for (subtitle in subtitles) {
            // Example: zh, en gives en, while a lone zh is kept. The size test uses the input
            // list, so two zh entries are both dropped.
            if (subtitle.value == "zh" && subtitles.size != 1) {
                //zh是內封的概念，獨立顯示只會造成用戶誤解 只在無其他字幕時列出
                continue
            }
            ret.add(subtitle)
        }
        return ret
    }

    /**
     * 点击菜单的主方法，弹出菜单界面
     */
    private fun showMenu(trackChooser: TrackChooser, window: Window, activity: Activity, subtitles: ArrayList<Tags>, episode: Episode, subtitleIsHost: Boolean, isLive: Boolean, audios: ArrayList<String>, anchorView: View, view: View) {
        // onMenuOpen fires before any view is built. The navigation flag cleared next is added
        // back by the dismiss listener.
        if (hasListener()) {
            getListener().onMenuOpen()
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        val popupView = ConstraintLayout(activity)
        popupView.setBackgroundResource(R.color.black_mask_e6)
        popupView.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Dismissing a popup that is still showing runs its dismiss listener, so listeners see
        // onDismiss before the new menu opens.
        if (popupWindow != null && popupWindow!!.isShowing) {
            popupWindow!!.dismiss()
        }
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        popupWindow!!.isOutsideTouchable = true
        popupWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow!!.animationStyle = R.style.PopupAnimation

        popupWindow!!.setOnDismissListener {
            if (hasListener()) {
                getListener().onDismiss()
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }

        // The subtitle list is added before the audio list, and the audio list's right edge is
        // constrained to the subtitle list's id.
        if (subtitles.isNotEmpty()) {
            // 點擊 show() 後 字幕板塊有無
            addSubtitleList(activity, episode, subtitles, !subtitleIsHost || isLive, popupView)
        }
        if (audios.size > 1) {
            // 點擊 show() 後 音訊板塊有無
            addAudioList(activity, audios, subtitleIsHost, popupView)
        }
        // 透過反射讓浮窗可覆蓋整個螢幕
        val layoutInScreenAddress = "mLayoutInScreen"
        try {
            val mLayoutInScreen: Field = PopupWindow::class.java.getDeclaredField(layoutInScreenAddress)
            mLayoutInScreen.isAccessible = true
            // If this fails, the trace is printed and the popup still opens with its default
            // placement.
            mLayoutInScreen[popupWindow] = true
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        // 在宿主上显示浮窗
        if (popupWindow != null) {
            popupWindow!!.showAtLocation(anchorView.rootView, Gravity.RIGHT, 0, 0)
        }
        if (subtitles.size > 1) {
            AppSettings.getInstance()!!.themeSettings.disableSubtitle()
        }

    }

    /**
     * 生成具体的选择菜单
     */
    private fun addAudioList(activity: Activity, audios: ArrayList<String>, subtitleIsHost: Boolean, popupView: ConstraintLayout) {
        // <!-- 音訊位於畫面左側 -->
        val audioRecycler = RecyclerView(activity)
        audioRecycler.setHasFixedSize(true)
        audioRecycler.layoutManager = LinearLayoutManager(activity)
        audioRecycler.id = R.id.recyclerAudio

        // Adds 26 dp above the first audio row and below the last one, only when there are at
        // least two tracks and subtitleIsHost is false.
        audioRecycler.addItemDecoration(AudioSpacingDecoration(audios, subtitleIsHost,activity))

        val layoutParamsAudio = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParamsAudio.topToTop = 0
        layoutParamsAudio.bottomToBottom = 0
        layoutParamsAudio.leftToLeft = 0
        // Places the audio list to the left of the subtitle list, which is pinned to the right
        // edge.
        layoutParamsAudio.rightToLeft = R.id.recyclerSubtitle

        audioRecycler.layoutParams = layoutParamsAudio
        popupView.addView(audioRecycler)

        // Seeded with the current value of the audio field and with the popup window.
        val audioAdapter = AudioMenuAdapter(chooser.context, audios, audio, popupWindow!!)
        audioAdapter.addCallback(object : AudioMenuAdapter.OnAudioSelectedListener{
            // The listener is told before the field changes. The next show() still resets the
            // field to the first track.
            override fun onAudioSelected(audio: String) {
                if (hasListener()) {
                    getListener().onAudioChanged(audio)
                }
                this@TrackChooser.audio = audio
            }
        })
        audioRecycler.adapter = audioAdapter
    }

    private fun addSubtitleList(activity: Activity, episode: Episode, subtitles: ArrayList<Tags>, subtitleIsHost: Boolean, popupView: ConstraintLayout) {
        // <!-- 字幕位於畫面右側 -->
        val hasAudio = subtitles.size >= 2 && subtitleIsHost
        val subtitleRecycler = RecyclerView(activity)
        subtitleRecycler.setHasFixedSize(true)
        subtitleRecycler.layoutManager = LinearLayoutManager(activity)
        subtitleRecycler.id = R.id.recyclerSubtitle


        // hasAudio is true only when there are at least two subtitles and the incoming flag is
        // true; showMenu passes not subtitleIsHost, or isLive, as that flag.
        subtitleRecycler.addItemDecoration(SubtitleSpacingDecoration(hasAudio,activity))

        val layoutParamsSubtitle = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParamsSubtitle.topToTop = 0
        layoutParamsSubtitle.bottomToBottom = 0
        layoutParamsSubtitle.rightToRight = 0

        subtitleRecycler.layoutParams = layoutParamsSubtitle
        popupView.addView(subtitleRecycler)

        // Receives the resolved primary and secondary, the filtered informationList rather than
        // the raw subtitles, a flag for a content provider containing tbs, the enabled switch, and
        // whether App.offline has this episode id.
        val subtitleAdapter = SubtitleMenuAdapter2(chooser.context,subtitle,secondarySubtitle,episode.defaultSubtitle,"", informationList,
            episode.contentProvider.lowercase(Locale.getDefault()).contains("tbs"),
            subtitleIsHost,subtitleEnabled,App.offline.hasEpisode(episode.id),popupWindow!!)
        // Every adapter callback goes through the public setters, so saving and listener calls
        // match those of outside callers.
        subtitleAdapter.setCallback(object : SubtitleMenuAdapter2.Callback{
            override fun onLangSelected(lang: String) {
                setSubtitle(lang)
            }
            override fun onSubtitleToggled(toggle: Boolean) {
                setSubtitleEnabled(toggle)
            }

            override fun onSecondLangSelected(lang: String) {
                setSecondarySubtitle(lang)
            }
        })

        subtitleRecycler.adapter = subtitleAdapter

    }

    /**
     * Saves first, then records that the user chose. After that, a later resolveSubtitle with an
     * empty current value returns empty instead of the default. The listener gets the old and new
     * values because the field is assigned last.
     */
    fun setSubtitle(subtitle: String) {
        subtitlePreference.saveSelectedLanguage(informationList, subtitle,true)
        subtitleChosen = true
        if (hasListener()) {
            getListener().onSubtitleChanged(this.subtitle, subtitle)
        }
        this@TrackChooser.subtitle = subtitle
    }

    /**
     * Follows the same order as setSubtitle: save with remain false, notify with the previous and
     * new values, then store. subtitleChosen is not touched.
     */
    fun setSecondarySubtitle(subtitle: String) {
        subtitlePreference.saveSelectedLanguage(informationList, subtitle,false)
        if (hasListener()) {
            getListener().onSecondarySubtitleChanged(this.secondarySubtitle, subtitle)
        }
        this@TrackChooser.secondarySubtitle = subtitle
    }

    /**
     * Saves the setting and updates the field before notifying, so a listener reading
     * isSubtitleEnabled sees the new value.
     */
    fun setSubtitleEnabled(toggle: Boolean) {
        subtitlePreference.setSubtitleEnabled(toggle)
        subtitleEnabled = toggle
        if (hasListener()) {
            getListener().onAutoChanged(toggle)
        }
    }

    fun getSubtitle(): String {
        return subtitle
    }

    fun getSecondarySubtitle(): String {
        return secondarySubtitle
    }

    /**
     * The previous-language parameters carry the value before the change, and onAutoChanged
     * reports the subtitle enabled switch.
     */
    interface TrackListener {
        fun onMenuOpen()
        fun onAutoChanged(auto: Boolean)
        fun onSubtitleChanged(previousLanguage: String, language: String)
        fun onSecondarySubtitleChanged(previousLanguage: String, language: String)
        fun onAudioChanged(language: String)
        fun onDismiss()
    }

    /**
     * With a single row only the top offset applies, because position 0 takes the first branch.
     * The adapter must be attached, since the last position is read from it.
     */
    class SubtitleSpacingDecoration(private val hasAudio: Boolean, private val activity: Activity) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            super.getItemOffsets(outRect, itemPosition, parent)
            if (hasAudio) {
                if (itemPosition == 0) {
                    outRect.top = DpUtils.dpToPx(26, activity)
                } else if (itemPosition == parent.adapter!!.itemCount - 1) {
                    outRect.bottom = DpUtils.dpToPx(26, activity)
                }
            }
        }
    }

    /**
     * Gives the same offsets as the subtitle decoration, applied only when there are at least two
     * tracks and subtitleIsHost is false. With a single row only the top offset applies.
     */
    class AudioSpacingDecoration(private val audios: ArrayList<String>, private val subtitleIsHost: Boolean, private val activity: Activity) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            super.getItemOffsets(outRect, itemPosition, parent)
            if (audios.size > 1 && !subtitleIsHost) {
                if (itemPosition == 0) {
                    outRect.top = DpUtils.dpToPx(26, activity)
                } else if (itemPosition == parent.adapter!!.itemCount - 1) {
                    outRect.bottom = DpUtils.dpToPx(26, activity)
                }
            }
        }
    }
}
