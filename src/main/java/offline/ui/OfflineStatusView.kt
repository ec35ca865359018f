/*
 * Shows the offline download summary: a count line, a sub-status line and a percentage progress
 * bar, all worked out from App.offline each time refresh runs. Colors, drawables and sub-status
 * text follow one priority: low storage, then waiting, then downloading, then everything else.
 * refresh sets the texts and drawables first. While downloading it replaces the sub-status with a
 * remaining-time estimate, and it hides that line if its text ends up empty.
 */
package offline.ui

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.ui.label.EpisodeSizeCalculator
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.library.offline.logic.OfflineDownloadManager
import resource.StringProvider

class OfflineStatusView(private val textOfflineStatus: TextView, private val textOfflineSubStatus: TextView, private val progressBarOffline: ProgressBar, private val container : View?) {

    init {
        // The progress is a whole percentage, so the bar runs from 0 to 100.
        progressBarOffline.max = 100
    }

    private fun getProgressColor(): Int {
        return if (OfflineDownloadManager.isStorageLow()) {
            StringProvider.getInstance().getColor(R.color.red)
        } else if (App.offline.isWaiting()) {
            StringProvider.getInstance().getColor(R.color.offline_other)
        } else if (App.offline.isDownloading()) {
            StringProvider.getInstance().getColor(R.color.green)
        } else {
            StringProvider.getInstance().getColor(R.color.offline_other)
        }
    }

    /**
     * Returns an empty string when nothing is queued, and refresh uses that to hide the container.
     * With 3 of 5 episodes done, the incomplete format receives "3" and "2".
     */
    private fun buildStatusText(): String {
        return if (App.offline.getCount() == 0) {
            ""
        } else if (App.offline.isAllDownloaded()) {
            String.format(textOfflineStatus.context.getString(R.string.offline_status_complete), App.offline.getDownloadedCount().toString())
        } else {
            String.format(
                textOfflineStatus.context.getString(R.string.offline_status_not_complete),
                App.offline.getDownloadedCount().toString(),
                (App.offline.getCount() - App.offline.getDownloadedCount()).toString()
            )
        }
    }

    /**
     * Under a minute only seconds are shown, and from a minute up only hours and minutes; 3725
     * gives hour 1 and minute 2, and the 5 seconds are dropped.
     */
    private fun formatRemainingTime(seconds: Long): String {
        val second = seconds % 60
        val minute = seconds / 60 % 60
        val hour = seconds / 3600
        return if (seconds < 60) {
            String.format(textOfflineStatus.context.getString(R.string.offline_remaining_time_less_minute), second.toString())
        } else {
            String.format(textOfflineStatus.context.getString(R.string.offline_remaining_time), hour.toString(), minute.toString())
        }
    }

    private fun updateProgressDrawable() {
        if (OfflineDownloadManager.isStorageLow()) {
            progressBarOffline.progressDrawable = StringProvider.getInstance().getDrawable(R.drawable.background_progress_size_insufficent)
        } else if (App.offline.isWaiting()) {
            progressBarOffline.progressDrawable = StringProvider.getInstance().getDrawable(R.drawable.background_progress_offline_other)
        } else if (App.offline.isDownloading()) {
            progressBarOffline.progressDrawable = StringProvider.getInstance().getDrawable(R.drawable.background_prgress_downloading)
        } else {
            progressBarOffline.progressDrawable = StringProvider.getInstance().getDrawable(R.drawable.background_progress_offline_other)
        }

        // The bar is reset here because refresh skips the percentage update once everything is
        // downloaded.
        if (App.offline.isAllDownloaded()) {
            progressBarOffline.progress = 0
        }
    }

    private fun updateSubStatusColor() {
        textOfflineSubStatus.setTextColor(getProgressColor())
        // While downloading, the text is left alone here because refresh replaces it with the
        // remaining time.
        if (!App.offline.isDownloading()) {
            val text = when {
                OfflineDownloadManager.isStorageLow() -> {
                    textOfflineStatus.context.getString(R.string.insufficient_space)
                }
                App.offline.isWaiting() -> {
                    textOfflineStatus.context.getString(R.string.error_download_via_wifi_only)
                }
                App.offline.getCount() == 0 -> {
                    ""
                }
                App.offline.isAllDownloaded() -> {
                    ""
                }
                else -> {
                    textOfflineStatus.context.getString(R.string.pause_offline)
                }
            }
            textOfflineSubStatus.text = text
        }
    }

    fun refresh() {
        textOfflineStatus.text = buildStatusText()
        container?.visibility = if (buildStatusText().isNotEmpty()) View.VISIBLE else View.GONE

        updateSubStatusColor()
        updateProgressDrawable()
        if (App.offline.getCount() == 0) {
            progressBarOffline.visibility = View.GONE
            progressBarOffline.progress = 0
        } else if (App.offline.isAllDownloaded()) {
            // Everything is downloaded; the progress was already reset above.
        } else {
            val downloadedBytes = App.offline.getOfflineSize()
            // The total is the sum of each episode's calculated size, and it is compared with the
            // bytes already stored offline.
            val totalBytes = App.offline.getEpisodes().map { EpisodeSizeCalculator(it).calculate() }.sum()
            // A zero total skips both the bar update and the time estimate, so neither divides by
            // zero.
            if (totalBytes > 0) {
                if (!App.offline.isAllDownloaded()) {
                    progressBarOffline.visibility = View.VISIBLE
                    // The multiplication comes before the division, so 250 of 1000 gives 25 rather
                    // than 0 from whole-number division.
                    progressBarOffline.progress = (100 * downloadedBytes / totalBytes).toInt()
                }
                if (App.offline.isDownloading()) {
                    // Remaining bytes divided by downloadSpeed() is passed on as seconds.
                    val remainTime = (totalBytes - downloadedBytes) / App.offline.downloadSpeed()
                    textOfflineSubStatus.text = formatRemainingTime(remainTime)
                }
            }
        }

        // This runs last, so it reflects whichever text was set above.
        textOfflineSubStatus.visibility = if (textOfflineSubStatus.text.isNotEmpty()) View.VISIBLE else View.GONE
    }
}
