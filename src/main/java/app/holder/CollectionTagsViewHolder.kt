/*
 * Shows a list of collections as clickable tags in a wrapping flex row. bindTags reuses tag views
 * already in the layout, inflates new ones only when the list is longer, and removes extras, so
 * the child count always ends equal to the list size. Tapping a tag opens its collection with the
 * given sort type. bind() does nothing, so callers must use bindTags.
 */
package app.holder

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.action.CollectionTarget
import app.analytics2.CollectionViewedEvent
import app.ui.BaseViewHolder
import com.google.android.flexbox.FlexboxLayout
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Collection

class CollectionTagsViewHolder(itemView: View) :
  BaseViewHolder(itemView) {
  /**
   * The item view must itself be a FlexboxLayout, or this cast throws when the holder is built.
   */
  private val tagsLayout: FlexboxLayout = itemView as FlexboxLayout
  private val horizontalPadding: Int =
    itemView.getContext().resources
      .getDimensionPixelSize(R.dimen.padding_horizontal_search_key)

  override fun bind() {}

  fun bindTags(metas: ArrayList<out Collection>, collectionType: CollectionViewedEvent.CollectionType?) {
    // An empty list hides the row; the loop then runs zero times and the trim loop below removes
    // every child.
    tagsLayout.visibility = if (metas.isEmpty()) View.GONE else View.VISIBLE
    tagsLayout.removeAllViews()
    val inflater: LayoutInflater = LayoutInflater.from(itemView.getContext())
    var position = 0
    for (collection in metas) {
      val view: TextView
      // Reuses the existing child at this index. For example, with 5 children and 3 collections,
      // children 0..2 are reused, then the trim loop removes children 3 and 4.
      if (position in 0..(tagsLayout.childCount - 1)) {
        view = tagsLayout.getChildAt(position) as TextView

      } else {
        view = inflater.inflate(R.layout.view_text_key, tagsLayout, false) as TextView
        val params: FlexboxLayout.LayoutParams = view.layoutParams as FlexboxLayout.LayoutParams
        // Right and bottom margins space tags apart both along a line and between wrapped lines.
        params.setMargins(0, 0, horizontalPadding, horizontalPadding)
        tagsLayout.addView(view)
      }
      view.setText(collection.name)
      view.setOnClickListener(
        CollectionTarget()
          .setCollectionId(collection.id)
          .setKeyword(collection.name)
          .setSortType(collectionType)
      )
      position++
    }

    // Removes leftover tags from a longer earlier list, always at the same index because later
    // children shift down.
    while (tagsLayout.childCount > position) {
      tagsLayout.removeViewAt(position)
    }
  }
}
