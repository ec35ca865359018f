/*
 * Builds a collection's sort tabs plus chip rows, one row per filter, and keeps the chosen items
 * in selected, keyed by item type, so picking a chip replaces any earlier choice of the same type.
 * bind() may run more than once: the preset is applied only on the first call, while the rows are
 * rebuilt on every call, with each chip marked from selected. selectedItem and selectedFilterTitle
 * combine that map with the sort the sorting view holds.
 */
package widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import app.api2.ThemeCollectionRequest.SortOrder
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Filter
import com.belvodex.kktv.ui.custom.collection.CollectionSortingView

/**
 * The collection's sort tabs and one row of choices per filter (at most one choice per filter
 * type). selectedItem holds the chosen choices and the sort, the query items of the next load.
 */
class FilterView(context: Context, orderBy: SortOrder) : LinearLayout(context) {
    private val sortingView: CollectionSortingView
    private val filterLayout: LinearLayout
    /**
     * The LinkedHashMap keeps insertion order, so the chosen items and their labels come out in
     * the order their types were first picked. Replacing a type's choice keeps that type in its
     * original place.
     */
    private val selected = LinkedHashMap<String, Filter.Item>()
    private var preselected = false

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_collection_filter, this, true)
        sortingView = findViewById(R.id.view_sorting)
        sortingView.initialSortType = orderBy
        filterLayout = findViewById(R.id.layout_filters)
    }

    val selectedItem: ArrayList<Filter.Item>
        get() = ArrayList(selected.values).apply {
            // The sort is appended last as an item tagged "sort". bind() drops preset items of
            // that type, so a preset's sort never ends up in selected.
            val order = sortingView.initialSortType.property
            add(Filter.Item(order, "sort", order))
        }

    val selectedFilterTitle: String
        get() = (listOf(sortingView.sortingLabel) + selected.values.map { label(it) }).joinToString(" · ")

    fun hasSelection(): Boolean = selected.isNotEmpty()

    fun bind(filters: ArrayList<Filter>?, preset: Filter?, onSort: (SortOrder) -> Unit, onFilterChanged: () -> Unit) {
        if (!preselected) {
            preselected = true
            // A later preset item of the same type overwrites an earlier one.
            preset?.items?.filter { it.type != "sort" }?.forEach { selected[it.type] = it }
        }
        sortingView.onSortChangedListener = object : CollectionSortingView.SortChangedListener {
            override fun onSortChanged(sortOrder: SortOrder) = onSort(sortOrder)
        }
        filterLayout.removeAllViews()
        filters?.forEach { filter ->
            val row = LinearLayout(context)
            filter.items.forEach { item ->
                val chip = LayoutInflater.from(context).inflate(R.layout.view_filter_item, row, false) as TextView
                chip.text = label(item)
                // A chip is marked chosen when selected holds an item of its type with the same
                // name.
                chip.isSelected = selected[item.type]?.name == item.name
                chip.setOnClickListener {
                    // The chip's isSelected is not changed here, so the row shows the new state
                    // only after bind() runs again.
                    if (chip.isSelected) selected.remove(item.type) else selected[item.type] = item
                    onFilterChanged()
                }
                row.addView(chip)
            }
            filterLayout.addView(row)
        }
    }

    /**
     * Falls back to the item's name when its title is empty.
     */
    private fun label(item: Filter.Item) = item.title.ifEmpty { item.name }
}
