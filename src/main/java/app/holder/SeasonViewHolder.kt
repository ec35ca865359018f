/*
 * Binds the season header of a title's episode list: a season spinner for serials, an
 * episode-count line for mini-series and live types, and an order toggle. User changes go out
 * through SeasonCallback: spinner picks as a position and toggles as the new selected state. The
 * spinner's adapter and the toggle's click listener are replaced on every bind, while the
 * spinner's selection listener is set only once.
 */
package app.holder

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact

class SeasonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val seasonSpinner: Spinner = itemView.findViewById<Spinner>(R.id.spinner_season)
    private val seasonDescription: TextView =
        itemView.findViewById<TextView>(R.id.text_season_description)
    private val orderText: TextView = itemView.findViewById<TextView>(R.id.text_order)

    fun bind(title: Title, selectedSeason: Int, orderSelected: Boolean, callback: SeasonCallback?) {
        // Hiding the item does not stop the rest of the bind, so the views below are still filled.
        if (title.isLiveContent) {
            itemView.visibility = View.GONE
        } else {
            itemView.visibility = View.VISIBLE
        }
        seasonSpinner.visibility =
            if (title.type === TitleCompact.Type.SERIALS) View.VISIBLE else View.GONE

        when (title.type) {
            // The count is the size of the serial at selectedSeason, which must be a valid index
            // into title.serials, or get throws.
            TitleCompact.Type.MINI_SERIALS, TitleCompact.Type.LIVE -> if (title.serials.size > 0) {
                seasonDescription.text = String.format(
                    seasonDescription.context.getString(R.string.end_mini_series),
                    title.serials.get(selectedSeason).episodes.size
                )
                seasonDescription.visibility = View.VISIBLE
            } else {
                seasonDescription.visibility = View.GONE
            }

            else -> seasonDescription.visibility = View.GONE
        }

        // The selected state means normal order: selected shows normal_order, unselected shows
        // reverse_order.
        val thisRun = orderText
        thisRun.isSelected = orderSelected
        thisRun.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_ordering, 0, 0, 0)
        thisRun.setText(
            if (thisRun.isSelected) R.string.normal_order else R.string.reverse_order
        )
        // A click flips the state, reports the new value to the callback if there is one, and then
        // relabels. The listener is replaced each bind, so it uses the latest callback.
        orderText.setOnClickListener(View.OnClickListener { view: View? ->
            thisRun.isSelected = !thisRun.isSelected
            if (callback != null) {
                callback.onOrderToggled(thisRun.isSelected)
            }
            orderText.setText(
                if (thisRun.isSelected) R.string.normal_order else R.string.reverse_order
            )
        })

        // Labels follow title.serials order, so spinner positions equal serial indices.
        val labels: MutableList<String> = java.util.ArrayList<String>()
        for (serial in title.serials) {
            labels.add("  " + serial.name)
        }
        val season_adapter = ArrayAdapter<String>(
            seasonSpinner.context,
            R.layout.view_title_episode_spinner,
            labels
        )
        season_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        seasonSpinner.adapter = season_adapter

        // The listener keeps the callback from the first bind that set it; callbacks passed in
        // later binds do not reach spinner selections.
        if (seasonSpinner.onItemSelectedListener == null) {
            seasonSpinner.onItemSelectedListener = SeasonSelectionListener(callback)
        }
        seasonSpinner.setSelection(selectedSeason)
    }

    /**
     * Forwards the raw spinner position; a null callback drops the event.
     */
    internal class SeasonSelectionListener(private val callback: SeasonCallback?) :
        AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            if (callback != null) {
                callback.onSeasonSelected(position)
            }
        }

        /**
         * Clearing the selection is not reported.
         */
        override fun onNothingSelected(parent: AdapterView<*>) {
        }
    }

    /**
     * onSeasonSelected gets an index into title.serials. onOrderToggled gets true for normal
     * order.
     */
    interface SeasonCallback {
        fun onSeasonSelected(position: Int)
        fun onOrderToggled(orderSelected: Boolean)
    }
}
