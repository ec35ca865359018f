/*
 * Shows a grid of favorite titles passed in through the launching intent, with a header line
 * naming the user account. onCreate reads both extras and sets up the toolbar. onLoadData does no
 * fetching and reports completion at once. onDataLoaded then either reveals the empty layout or
 * builds or refreshes the grid adapter. The titles field is the state they share: onCreate fills
 * it and onDataLoaded reads it.
 */
package com.belvodex.kktv.ui.page.activity

import android.content.res.Resources
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvodex.kktv.R
import resource.StringProvider
import app.grid.GridSpacingDecoration
import com.belvodex.kktv.view.recycler.title.TitleAdapter
import com.belvodex.kktv.sharelibrary.library.model.Title

class MyFavoriteViewActivity : BaseActivity() {

    /**
     * Stays null unless onCreate finds the favorites extra; null and empty lists both lead to the
     * empty layout.
     */
    private var titles: ArrayList<Title>? = null
    /**
     * Created on the first non-empty load and reused on every later one.
     */
    private var adapter: TitleAdapter? = null

    /**
     * Reads three spacing dimensions in pixels and passes them in the order regular, row, then
     * header.
     */
    private fun createItemDecoration(): GridSpacingDecoration {
        val regularPadding = resources.getDimensionPixelSize(R.dimen.grid_list_split_size)
        val groupRowSpacing = resources.getDimensionPixelSize(R.dimen.space_item_group_row)
        val titleGroupSpacing = resources.getDimensionPixelSize(R.dimen.space_collection_header)

        return GridSpacingDecoration(regularPadding, groupRowSpacing, titleGroupSpacing)
    }

    override fun onLoadData() {
        // Titles already arrived with the intent, so loading finishes immediately with a success
        // flag.
        onLoadComplete(true)
    }

    override fun onDataLoaded() {
        // Returns before the adapter is made, so an empty list never sets up the grid.
        if (titles == null || titles!!.isEmpty()) {
            val emptyView = findViewById<ConstraintLayout>(R.id.layout_empty)
            emptyView.visibility = View.VISIBLE
            return
        }

        // A copy of titles, used only for the list-equality check that decides whether to refresh.
        val currentTitles = ArrayList<Title>()
        if (titles != null) {
            currentTitles.addAll(titles!!)
        }

        if (adapter == null) {
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerList)
            adapter = TitleAdapter(recyclerView)
            adapter?.titles = titles!!
            adapter?.setHasStableIds(true)
            val countGrid = resources.getInteger(R.dimen.count_collection)

            recyclerView.layoutManager = GridLayoutManager(this, countGrid)
            recyclerView.adapter = adapter
            recyclerView.addItemDecoration(createItemDecoration())

        } else if (adapter?.titles != currentTitles) {
            // Reached only when the adapter's list differs element by element from the current
            // titles; the full change notice then redraws every cell.
            adapter?.titles = titles!!
            adapter?.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Keys that launching code must use for the favorites list and the account string.
         */
        const val EXTRA_FAVORITE_TITLES: String = "favorite_titles"
        const val EXTRA_USER_ACCOUNT: String = "user_account"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_favorite_view)

        val toolbar = findViewById<Toolbar>(R.id.toolBar)
        toolbar.title = getString(R.string.my_collection)
        toolbar.setNavigationIcon(StringProvider.instance.getDrawable(R.drawable.ico_back))

        setSupportActionBar(toolbar)

        // When the extra is absent, titles stays null.
        val extraFavoriteTitles: Any? = intent.getSerializableExtra(EXTRA_FAVORITE_TITLES)

        if (extraFavoriteTitles != null) {
            titles = extraFavoriteTitles as ArrayList<Title>
        }

        val userAccount = intent.getStringExtra(EXTRA_USER_ACCOUNT)
        val userAccountTv = findViewById<TextView>(R.id.user_account)

        userAccountTv?.let {
            val resources : Resources = it.resources
            val userFavoriteListStr = String.format(resources.getString(R.string.user_favorite_list), userAccount)
            it.text = userFavoriteListStr
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home is the toolbar's back icon, and pressing it acts like the back key. The item
            // still goes on to the superclass afterwards.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
