/*
 * Shows how much device storage offline downloads use. A bar gives used space as a share of used
 * plus free space, one label shows free space, and a second label shows used space only past a
 * small threshold.
 */
package offline.ui

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import java.text.NumberFormat

open class StorageUsageView (private var progressBar : ProgressBar, private var textUsage : TextView, private val textAvailable : TextView) {

    /**
     * Formats by locale with at most one decimal place, so 1610612736 bytes prints as 1.5 GB.
     */
    protected fun formatGigabytes(bytes : Long) : String {
        val formatter = NumberFormat.getInstance()
        formatter.maximumFractionDigits = 1
        return formatter.format(toGigabytes(bytes)) + " GB"
    }

    // The usage label is only shown once at least this many gigabytes are used.
    protected fun isLowSpace(usedSpace: Long): Boolean {
        return toGigabytes(usedSpace) >= LOW_DISK_SPACE_THRESHOLD
    }

    fun refresh() {
        progressBar.max = 100

        val storageInfo = StorageInfo()
        val usedSpace = App.offline.getOfflineSize()
        val availableSpace = storageInfo.availableBytes
        updateStorage(usedSpace, availableSpace)
    }

    protected open fun updateStorage(usedSpace : Long, availableSpace : Long) {
        // With 2 GB used and 6 GB free the bar shows 25. Multiplying first keeps the Long result
        // from dropping to 0.
        progressBar.progress = (100 * usedSpace / (usedSpace + availableSpace)).toInt()
        textAvailable.text = String.format(textAvailable.context.getString(R.string.remaining_capacity), formatGigabytes(availableSpace))
        // INVISIBLE rather than GONE keeps the label's space in the layout.
        if (isLowSpace(usedSpace)) textUsage.visibility = View.VISIBLE else textUsage.visibility = View.INVISIBLE
        textUsage.text = String.format(textUsage.context.getString(R.string.used_capacity), formatGigabytes(usedSpace))
    }

    private fun toGigabytes(bytes : Long) : Double {
        return bytes.toDouble() / (1024 * 1024 * 1024)
    }

    companion object {

        private const val LOW_DISK_SPACE_THRESHOLD = 0.1

    }

}
