/*
 * Shows a given text in a row whose item view is itself a TextView; bind() is empty, so setContent
 * supplies the text.
 */
package app.holder

import android.view.View
import android.widget.TextView
import app.ui.BaseViewHolder

class ContentViewHolder(itemView: View) :
  BaseViewHolder(itemView) {
  private val contentText: TextView = itemView as TextView

  override fun bind() {}

  fun setContent(content: CharSequence) {
    contentText.text = content
  }

}
