/*
 * Shows a side panel for picking the playback speed and keeps a TextView label in step with the
 * chosen speed. bindViews must run first: it hides the label for audio-only content and makes a
 * click on it build a new PopupWindow with a RecyclerView of the fixed speeds, filled by
 * SpeedMenuAdapter. Picking a speed sets currentSpeed, relabels the view and notifies the
 * listener. While the popup is shown, the window's translucent-navigation flag is cleared, and it
 * is added back on dismiss.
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
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.player.menu.SpeedMenuAdapter
import com.belvodex.kktv.R
import java.text.NumberFormat
import listener.ListenerHolder

class PlaybackSpeedPopup(private val speedText: TextView) : ListenerHolder<PlaybackSpeedPopup.SpeedPopupListener>() {

  interface SpeedPopupListener {
    fun onPopupShow()
    fun onSpeedChange()
    fun onDismiss()
  }

  /**
   * These multipliers are handed to the adapter together with currentSpeed, which starts at 1f.
   */
  private val speedOptions = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

  /**
   * Setting this from outside does not refresh speedText; the label changes only in init and in
   * the selection callback.
   */
  var currentSpeed = 1f

  private var popupWindow: PopupWindow? = null

  init {
    // NumberFormat uses the default locale, so 1f shows as "1x" and 1.25f as "1.25x", with the
    // locale's decimal separator.
    speedText.text = "${NumberFormat.getInstance().format(currentSpeed)}x"
  }

  /**
   * The listener is told before the navigation flag is restored.
   */
  private fun onPopupDismissed(window: Window) {
    if (hasListener()) {
      getListener().onDismiss()
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
  }

  fun bindViews(activity: Activity, anchorView: View, window: Window, audioOnly: Boolean) {
    // In audio-only mode the label is gone, so the popup cannot be opened by clicking it.
    speedText.visibility = if (audioOnly) View.GONE else View.VISIBLE
    speedText.setOnClickListener { showSpeedPopup(window, activity, anchorView, it) }
  }

  private fun showSpeedPopup(
    window: Window,
    activity: Activity,
    anchorView: View,
    it: View
  ) {
    if (hasListener()) {
      getListener().onPopupShow()
    }

    //clear translucent navigation while the popup is shown
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

    //create content to popup window
    val popupContent = ConstraintLayout(activity)
    popupContent.setBackgroundResource(R.color.black_mask_e6)
    // A full-height column.
    popupContent.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)

    val popupRecyclerView = RecyclerView(activity)
    popupRecyclerView.setHasFixedSize(true)
    popupRecyclerView.layoutManager = LinearLayoutManager(activity)
    popupRecyclerView.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      .apply {
        this.topToTop = ConstraintSet.PARENT_ID
        this.bottomToBottom = ConstraintSet.PARENT_ID
        this.leftToLeft = ConstraintSet.PARENT_ID
        this.rightToRight = ConstraintSet.PARENT_ID
      }
    popupContent.addView(popupRecyclerView)

    //create popup window
    if (popupWindow != null && popupWindow!!.isShowing) popupWindow!!.dismiss()
    // The -2 width and -1 height are WRAP_CONTENT and MATCH_PARENT, giving a full-height column.
    // The transparent background drawable plus outside-touchable lets a tap outside the popup
    // dismiss it.
    popupWindow = PopupWindow(popupContent, -2, -1, true).apply {
      isOutsideTouchable = true
      setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      animationStyle = R.style.PopupAnimation
      setOnDismissListener { onPopupDismissed(window) }
    }

    //force mLayoutInScreen on the popup via reflection
    try {
      // Only these two reflection failures are caught and printed; in either case the popup is
      // still shown, just without the field being set.
      val m = popupWindow!!.javaClass.getDeclaredField("mLayoutInScreen")
      m.isAccessible = true
      m[popupWindow] = true
    } catch (e: NoSuchFieldException) {
      e.printStackTrace()
    } catch (e: IllegalAccessException) {
      e.printStackTrace()
    }

    //speed options list
    popupRecyclerView.adapter =
      SpeedMenuAdapter(currentSpeed, speedOptions, popupWindow!!) { speed ->
        currentSpeed = speed
        // Uses the same format as init, for example 0.75f becomes "0.75x".
        speedText.text = NumberFormat.getInstance().format(speed) + "x"
        if (hasListener()) getListener().onSpeedChange()
      }
    // The anchor is used only for its root view; the popup sits at the right edge with no offset.
    popupWindow!!.showAtLocation(anchorView.rootView, Gravity.RIGHT, 0, 0)
  }
}
