/*
 * Keeps three mutually exclusive sort tabs in step with one stored sort order. Tapping an
 * unselected tab stores its order and notifies the listener, while tapping the tab that is already
 * selected does nothing. Assigning initialSortType from code updates the stored order and the
 * tabs' selected states without notifying the listener. sortingLabel maps the stored order to a
 * display string.
 */
package com.belvodex.kktv.ui.custom.collection

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.api2.ThemeCollectionRequest
import com.belvodex.kktv.R

/**
 * Sorting tabs.
 * Show sorting types and allow user to switch.
 */
class CollectionSortingView : ConstraintLayout {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // The tabs are looked up before any selection is set, because the initialSortType setter
        // touches all three.
        LayoutInflater.from(context).inflate(R.layout.view_collection_sorting, this, true)
        latestTab = findViewById(R.id.container_latest)
        hotTab = findViewById(R.id.container_hot)
        ratingTab = findViewById(R.id.container_rating)

        // Each handler clears the other two tabs and then sets the order through initialSortType,
        // whose setter applies the same selection again; only after that does it call the
        // listener.
        latestTab.setOnClickListener {
            if (!latestTab.isSelected) {
                latestTab.isSelected = true
                hotTab.isSelected = false
                ratingTab.isSelected = false
                initialSortType = ThemeCollectionRequest.SortOrder.LATEST

                sortChangedListener?.onSortChanged(initialSortType)
            }
        }
        hotTab.setOnClickListener {
            if (!hotTab.isSelected) {
                latestTab.isSelected = false
                hotTab.isSelected = true
                ratingTab.isSelected = false
                initialSortType = ThemeCollectionRequest.SortOrder.HOT

                sortChangedListener?.onSortChanged(initialSortType)
            }
        }
        ratingTab.setOnClickListener {
            if (!ratingTab.isSelected) {
                latestTab.isSelected = false
                hotTab.isSelected = false
                ratingTab.isSelected = true
                initialSortType = ThemeCollectionRequest.SortOrder.RATING

                sortChangedListener?.onSortChanged(initialSortType)
            }
        }
        // select the tab of the current sort type
        initialSortType = sortType
    }

    /**
     * lateinit because these are assigned in the constructor body from the inflated layout, and
     * reading them before that throws.
     */
    private lateinit var latestTab: ConstraintLayout
    private lateinit var hotTab: ConstraintLayout
    private lateinit var ratingTab: ConstraintLayout

    private var sortChangedListener: SortChangedListener? = null
    /**
     * Its initializer runs before the constructor body, so at construction the LATEST tab is the
     * one marked selected.
     */
    private var sortType: ThemeCollectionRequest.SortOrder = ThemeCollectionRequest.SortOrder.LATEST

    /**
     * Despite the name, it can be read and written at any time: the getter returns the current
     * order, and the setter stores it and selects its tab without calling the listener.
     */
    var initialSortType: ThemeCollectionRequest.SortOrder
        get() = sortType
        set(value) {
            sortType = value
            latestTab.isSelected = sortType == ThemeCollectionRequest.SortOrder.LATEST
            hotTab.isSelected = sortType == ThemeCollectionRequest.SortOrder.HOT
            ratingTab.isSelected = sortType == ThemeCollectionRequest.SortOrder.RATING
        }

    /**
     * Passes straight through to sortChangedListener; null stops notifications.
     */
    var onSortChangedListener: SortChangedListener?
        get() = sortChangedListener
        set(value) {
            sortChangedListener = value
        }

    /**
     * Get string description of current sorting type.
     */
    val sortingLabel: String
        get() {
            // Any order other than LATEST or HOT falls to the else branch and gets the rating
            // label.
            val labelResId = when (sortType) {
                ThemeCollectionRequest.SortOrder.LATEST -> R.string.sort_latest
                ThemeCollectionRequest.SortOrder.HOT -> R.string.sort_hot
                else -> R.string.sort_rating
            }
            return resources.getString(labelResId)
        }

    /**
     * Called only when the user taps a tab that was not already selected, and it receives the
     * newly chosen order.
     */
    interface SortChangedListener {
        fun onSortChanged(sortOrder: ThemeCollectionRequest.SortOrder)
    }
}
