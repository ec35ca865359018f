package app.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A base ViewHolder whose subclasses implement the `bind` method.
 */
abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * It takes no arguments, so each subclass must hold the data it binds.
     */
    abstract fun bind()

}
