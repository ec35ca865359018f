package app.ui.label

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import base.TitleBinder
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title

/**
 * The season picker over an episode list: one spinner row per serial of the title (shown when
 * there is more than one), the chosen serial's hint beside it; picking a season lists its episodes.
 */
class SeasonSpinnerBinder(
    private val actionView: View,
    private val description: TextView,
    private val spinner: Spinner,
    private val binder: TitleBinder<*>
) {
    /**
     * itemLayout is the spinner row layout (a TextView); episodes are the ones listed now.
     */
    fun bind(context: Context, title: Title, itemLayout: Int, episodes: List<Episode>) {
        spinner.adapter = ArrayAdapter(context, itemLayout, title.serials.map { it.name })
        spinner.visibility = if (title.serials.size > 1) View.VISIBLE else View.GONE
        actionView.visibility = if (episodes.isEmpty()) View.GONE else View.VISIBLE
        if (binder.serialIndex in title.serials.indices) {
            spinner.setSelection(binder.serialIndex)
        }
        showHint(title)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position != binder.serialIndex) {
                    binder.selectSerial(position)
                    showHint(title)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun showHint(title: Title) {
        val hint = title.serials.getOrNull(binder.serialIndex)?.avodEpisodeHint ?: ""
        description.text = hint
        description.visibility = if (hint.isEmpty()) View.GONE else View.VISIBLE
    }
}
