/*
 * Shows the current playback quality on a TextView and, when it is tapped, opens a full-height
 * popup listing Auto plus each quality the episode has a nonzero size for. The chosen quality
 * lives in QualityPreference. setup() resets it to AUTO when the episode lacks it, and
 * updateLabel() turns it back into text at construction and after each pick. While the popup is
 * open the window's translucent-navigation flag is cleared and the listener gets onMenuOpen; the
 * dismiss listener restores the flag and calls onDismiss. Taps do nothing until setup() installs
 * the click listener.
 */
package app.learning

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import listener.ListenerHolder
import app.history.QualityPreference
import app.history.QualityPreference.Quality
import app.player.menu.QualityMenuAdapter
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Episode
import java.lang.reflect.Field

internal class QualityChooser(private val qualityText: TextView) : ListenerHolder<QualityChooser.QualityListener>() {
    /**
     * The selection callback carries no value, so after a pick the label is refreshed by reading
     * quality back from this store.
     */
    private val qualityStore: QualityPreference = QualityPreference(qualityText.context)
    /**
     * Rebuilt on every menu open. Its order is Auto, then LD, SD, HD and Full HD, skipping absent
     * ones, and that is the order the adapter receives.
     */
    private val qualityLabels: ArrayList<String> = ArrayList()

    private var popupWindow : PopupWindow? = null

    init {
        updateLabel()
    }

    fun setup(activity: Activity, episode: Episode, anchorView: View, window: Window, isStatusUnlinked: Boolean, isQualityGone: Boolean) {
        // A stored quality this episode cannot play is replaced and persisted as AUTO, so the
        // label set below never names a missing quality.
        if (!hasQuality(episode, qualityStore.quality)) {
            qualityStore.quality = Quality.AUTO
        }

        updateLabel()
        // The view is hidden when either flag is set, but the click listener is still attached in
        // both cases.
        qualityText.visibility = if (isStatusUnlinked || isQualityGone) View.GONE else View.VISIBLE
        qualityText.setOnClickListener { view ->
            showMenu(this, episode, window, activity,anchorView,view)
        }
    }

    private fun showMenu(qualityChooser: QualityChooser, episode: Episode, window: Window, activity: Activity, anchorView: View, view: View) {
        // Example: an episode with nonzero sizes only for SD and HD gives the list Auto, SD, HD.
        qualityChooser.qualityLabels.clear()
        qualityChooser.qualityLabels.add(qualityText.context.getString(R.string.quality_auto))
        if (hasQuality(episode, Quality.LD)) {
            qualityChooser.qualityLabels.add(qualityText.context.getString(R.string.quality_ld))
        }
        if (hasQuality(episode, Quality.SD)) {
            qualityChooser.qualityLabels.add(qualityText.context.getString(R.string.quality_sd))
        }
        if (hasQuality(episode, Quality.HD)) {
            qualityChooser.qualityLabels.add(qualityText.context.getString(R.string.quality_hd))
        }
        if (hasQuality(episode, Quality.FULL_HD)) {
            qualityChooser.qualityLabels.add(qualityText.context.getString(R.string.quality_full_hd))
        }
        if (qualityChooser.hasListener()) {
            qualityChooser.getListener().onMenuOpen()
        }
        // Cleared while the menu is open and added back in the dismiss listener below.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

        val popupView = ConstraintLayout(activity)
        popupView.setBackgroundResource(R.color.black_mask_e6)
        val parentParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        popupView.setPadding(0, 0, 0, 0)
        popupView.layoutParams = parentParams

        val subtitleRecycler = RecyclerView(activity)
        subtitleRecycler.setHasFixedSize(true)
        subtitleRecycler.layoutManager = LinearLayoutManager(activity)

        val layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.topToTop = 0
        layoutParams.bottomToBottom = 0
        layoutParams.leftToLeft = 0
        layoutParams.rightToRight = 0
        subtitleRecycler.layoutParams = layoutParams

        popupView.addView(subtitleRecycler)

        // Dismissing a popup that is still on screen runs its dismiss listener, so onDismiss fires
        // for it before the new one opens.
        if (qualityChooser.popupWindow != null && qualityChooser.popupWindow!!.isShowing) {
            qualityChooser.popupWindow!!.dismiss()
        }
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        popupWindow!!.isOutsideTouchable = true
        popupWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow!!.animationStyle = R.style.PopupAnimation

        // Set before the popup is shown, so every dismissal, including an outside touch, notifies
        // the listener and restores the navigation flag.
        popupWindow!!.setOnDismissListener {
            if (qualityChooser.hasListener()) {
                qualityChooser.getListener().onDismiss()
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }

        qualityChooser.popupWindow = popupWindow
        // The adapter receives the labels as an array snapshot, together with the popup window.
        val menuAdapter = QualityMenuAdapter(activity, qualityChooser.qualityLabels.toTypedArray(), popupWindow)
        menuAdapter.addCallback(object : QualityMenuAdapter.OnQualitySelectedListener {
            override fun onQualitySelected() {
                qualityChooser.updateLabel()
                if (qualityChooser.hasListener()) {
                    qualityChooser.getListener().onQualityChanged()
                }
            }
        })

        subtitleRecycler.adapter = menuAdapter

        // 透過反射讓浮窗可覆蓋整個螢幕
        try {
            val mLayoutInScreen: Field = PopupWindow::class.java.getDeclaredField("mLayoutInScreen")
            mLayoutInScreen.isAccessible = true
            // If this fails, the stack trace is printed and the popup is still shown with its
            // default placement.
            mLayoutInScreen[popupWindow] = true
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        // 在宿主上显示浮窗
        popupWindow!!.showAtLocation(anchorView.rootView, Gravity.RIGHT, 0, 0)
    }

    /**
     * Looks the size up by the quality's height. A missing entry and a size of 0 both count as
     * unavailable.
     */
    private fun hasQuality(episode: Episode, quality: Quality): Boolean {
        return (episode.originSizes[quality.height] != null &&
                episode.originSizes[quality.height] != 0L)
    }

    /**
     * Any quality other than the four named ones, including AUTO, shows the Auto text.
     */
    fun updateLabel() {
        val label: String? = when (qualityStore.quality) {
            Quality.LD -> qualityText.context.getString(R.string.quality_ld)
            Quality.SD -> qualityText.context.getString(R.string.quality_sd)
            Quality.HD -> qualityText.context.getString(R.string.quality_hd)
            Quality.FULL_HD -> qualityText.context.getString(R.string.quality_full_hd)
            else -> qualityText.context.getString(R.string.quality_auto)
        }
        qualityText.text = label
    }

    /**
     * onMenuOpen fires before the popup is built, onQualityChanged after the label is refreshed
     * for a pick, and onDismiss whenever the popup closes.
     */
    internal interface QualityListener {
        fun onQualityChanged()
        fun onMenuOpen()
        fun onDismiss()
    }
}
