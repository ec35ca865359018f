/*
 * Shows subtitle cues as a list in which each row pairs the cue at the same index from the first
 * track and, if present, the second track in vttList. The selected row is drawn at full opacity on
 * a tinted background, and other rows at half opacity. setSelectedPosition rebinds only the old
 * and new rows. A click selects its row through setSelectedPosition and then passes the position
 * to onItemClicked, and callers can move the selection through the same method.
 */
package app.player.menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.learning.LearningPanel
import app.ui.binding.ViewLearningListBinding
import com.belvodex.kktv.R

class SubtitleMenuAdapter(private val onItemClicked: (Int) -> Unit)
    : RecyclerView.Adapter<SubtitleMenuAdapter.SubtitleViewHolder>() {

    /**
     * The outer list holds the tracks and each inner list holds one track's cues in row order.
     */
    private var vttList: List<List<LearningPanel.SubtitleCue>> = listOf()
    private var selectedPosition = 0

    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    fun setSelectedPosition(position: Int) {
        // The early return on an unchanged position avoids rebinding; the position is not checked
        // against the item count.
        if (selectedPosition == position) return
        val preItem = selectedPosition
        selectedPosition = position
        // Both the new and the previous row are rebound so only one stays highlighted, e.g. moving
        // from 3 to 5 rebinds rows 5 and 3.
        notifyItemChanged(position)
        notifyItemChanged(preItem)
    }

    fun setVttList(vttList: List<List<LearningPanel.SubtitleCue>>) {
        this.vttList = vttList
        // selectedPosition is kept across list changes.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SubtitleViewHolder, position: Int) {
        var firstSubtitle = ""
        var secondSubtitle = ""
        // With zero tracks or more than two, both texts stay empty and the row binds blank.
        when (vttList.size) {
            1 -> firstSubtitle = vttList[0][position].text
            2 -> {
                firstSubtitle = vttList[0][position].text
                secondSubtitle = vttList[1][position].text
            }
        }
        holder.bind(firstSubtitle, secondSubtitle, selectedPosition == position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubtitleViewHolder {
        val binding = ViewLearningListBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SubtitleViewHolder(binding)
    }

    override fun getItemCount(): Int {
        // Only the first track sets the row count.
        return if (vttList.isNotEmpty()) vttList[0].size else 0
    }

    inner class SubtitleViewHolder(private val binding: ViewLearningListBinding)
        : RecyclerView.ViewHolder(binding.root) {

        fun bind(mainSubtitle: String,
                 secondSubtitle: String,
                 isCurrentItem: Boolean) {
            binding.root.setOnClickListener {
                // The position is read at click time rather than captured at bind, so it reflects
                // where the row is now; NO_POSITION is returned while the adapter has no position
                // for this holder.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val cue = vttList[0][position]
                setSelectedPosition(position)
                onItemClicked(position)
            }

            binding.textMain.text = mainSubtitle
            // An empty text hides its view, so a single-track list shows only textMain.
            binding.textMain.visibility = if (mainSubtitle.isNotEmpty()) View.VISIBLE else View.GONE
            binding.textMain.alpha = if (isCurrentItem) 1.0f else 0.5f
            binding.textSecond.text = secondSubtitle
            binding.textSecond.visibility = if (secondSubtitle.isNotEmpty()) View.VISIBLE else View.GONE
            binding.textSecond.alpha = if (isCurrentItem) 1.0f else 0.5f

            // Only the current row gets the tinted background, and all others are set back to
            // transparent because holders are recycled.
            binding.root.setBackgroundResource(
                if (isCurrentItem) R.color.white_mask_26 else R.color.transparent)
        }
    }
}
