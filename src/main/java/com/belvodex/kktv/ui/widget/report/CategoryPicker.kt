/*
 * Shows and changes the report's feedback category. init writes the current choice into the row
 * and makes the row open a dialog listing the report_categories strings. A pick maps back to the
 * enum by offset and notifies the listener.
 */
package com.belvodex.kktv.ui.widget.report

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.feedback.FeedbackCategory
import com.belvodex.kktv.R
import listener.ListenerHolder

/**
 * The report's category: the row opens a list of the categories (every one but UNKNOWN, in their
 * order) and shows the chosen one.
 */
class CategoryPicker(
    private var category: FeedbackCategory,
    private val layout: View,
    private val text: TextView
) : ListenerHolder<CategoryPicker.OnCategoryChangedListener>() {

    interface OnCategoryChangedListener {
        fun onCategoryChanged()
    }

    fun init() {
        showCategory()
        layout.setOnClickListener {
            val names = layout.resources.getStringArray(R.array.report_categories)
            AlertDialog.Builder(layout.context)
                .setTitle(R.string.report_category)
                .setItems(names) { dialog, which ->
                    category = FeedbackCategory.values()[which + 1]
                    showCategory()
                    dialog.dismiss()
                    listener?.onCategoryChanged()
                }
                .show()
        }
    }

    private fun showCategory() {
        text.text = if (isCategorySelected()) {
            // This is the inverse of the pick offset. Ordinal 3 shows array entry 2, so the array
            // must follow the enum order after UNKNOWN.
            layout.resources.getStringArray(R.array.report_categories)[category.ordinal - 1]
        } else {
            layout.resources.getString(R.string.report_category)
        }
    }

    fun getSelectedCategory(): FeedbackCategory = category

    fun isCategorySelected(): Boolean = category != FeedbackCategory.UNKNOWN
}
