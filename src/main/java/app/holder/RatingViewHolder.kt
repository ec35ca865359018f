/*
 * Shows the viewer's rating of a title in a RatingBar and turns a completed press into an action
 * instead of letting the bar change itself. bind(title) hides the row for live content, sets the
 * stars and installs a touch listener. On release, guests go to the click listener and other users
 * get a RatingDialog2 for the title, shown through whichever fragment manager the context offers.
 */
package app.holder

import android.view.MotionEvent
import android.view.View
import android.widget.RatingBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import account.AccountSession
import app.dialog.RatingDialog2
import app.ui.BaseViewHolder
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title

class RatingViewHolder(itemView: View, val clickListener: View.OnClickListener?) : BaseViewHolder(itemView) {
    private val ratingBar: RatingBar = itemView.findViewById(R.id.rating_bar)

    override fun bind() {}

    fun bind(title: Title) {
        itemView.visibility = if (title.isLiveContent) View.GONE else View.VISIBLE
        ratingBar.rating = title.currentUserRating.toFloat()

        // Each bind replaces the previous listener, so a press always acts on the title bound
        // last.
        ratingBar.setOnTouchListener(object : View.OnTouchListener {
            private var pressed = false

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> pressed = true
                    MotionEvent.ACTION_UP -> if (pressed) {
                        if (AccountSession.sharedInstance.isGuest()) {
                            clickListener?.onClick(v)
                        } else if ((itemView.context as Any) is Fragment) {
                            val fm = (itemView.context as Any as Fragment).fragmentManager
                            if (fm != null) {
                                RatingDialog2.newInstance(title).show(fm, RatingDialog2::class.java.simpleName)
                            }
                        } else if (itemView.context is AppCompatActivity) {
                            val dialog = RatingDialog2.newInstance(title)
                            dialog.show((itemView.context as AppCompatActivity).supportFragmentManager, RatingDialog2::class.java.simpleName)
                        }
                        pressed = false
                    }
                }
                // Consuming every event keeps the bar from dragging to a new value, so the stars
                // change only on a later bind.
                return true
            }
        })
    }

}
