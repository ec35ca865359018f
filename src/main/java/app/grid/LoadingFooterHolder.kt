/*
 * View holder for the grid's loading footer row, inflated from view_loading_footer without
 * attaching it to the parent.
 */
package app.grid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belvodex.kktv.R

class LoadingFooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    constructor(parent: ViewGroup) : this(
            LayoutInflater.from(parent.context).inflate(R.layout.view_loading_footer, parent, false))
}
