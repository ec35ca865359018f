/*
 * Shows a title's license end date in a label only when every serial ends on the same date and the
 * title carries the expire-soon label; otherwise the label is hidden. All the work happens in
 * init, so building the object is its whole use.
 */
package app.ui.label

import android.view.View
import android.widget.TextView
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Serial
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact
import app.util.TimeFormatter

class SerialExpiryLabel(title: Title, textView: TextView) {
    init {
        if (title.serials.isEmpty()) {
            textView.visibility = View.GONE
        }
        else {
            // Zero means no date seen yet; the first serial with episodes sets it, and each later
            // serial's first episode must match that licenseEnd.
            var serialEndtime: Long = 0
            val sameExpirySerials = ArrayList<Serial>()
            for (s in title.serials) {
                var sameExpirySeries = false
                if (s.episodes.isNotEmpty()) {
                    if (serialEndtime == 0L) {
                        serialEndtime = s.episodes.get(0).licenseEnd
                        sameExpirySeries = true
                    }
                    else if (s.episodes.get(0).licenseEnd == serialEndtime) {
                        sameExpirySeries = true
                    }
                }
                if (sameExpirySeries) {
                    sameExpirySerials.add(s)
                }
            }
            // A serial with no episodes is never added, so it makes the sizes differ and hides the
            // label; three serials all ending at the same time plus EXPIRE_SOON give VISIBLE.
            if (sameExpirySerials.size == title.serials.size && title.contentLabels.contains(TitleCompact.Label.EXPIRE_SOON)) {
                textView.visibility = View.VISIBLE
                // Equal sizes mean serials[0] has episodes, so the index below is in range.
                textView.text = String.format(
                    textView.context.getString(R.string.title_license_end_at),
                    TimeFormatter.formatDate(title.serials[0].episodes[0].licenseEnd, "yyyy/MM/dd"))
            }
            else {
                textView.visibility = View.GONE
            }
        }
    }
}
