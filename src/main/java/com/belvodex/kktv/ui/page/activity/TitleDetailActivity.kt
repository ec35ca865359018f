/*
 * The title detail page. onCreate reads the title id from the opening link and builds the view
 * holders. BaseActivity's load then calls onLoadData, which starts the loader. The loader's
 * request callbacks feed the page's load tracking. When the load ends, onDataLoaded binds every
 * holder and shows the current tab. Tab, season and order callbacks from the holders then swap the
 * recycler's adapter or rebuild episode items. The share and favorite menu items act on the loaded
 * title.
 */
package com.belvodex.kktv.ui.page.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.HttpRequest
import app.dialog.ShortCommentDialog
import app.favorite.TitleDetailLoader
import app.holder.CommentsViewHolder
import app.holder.EpisodeListAdapter
import app.holder.ExtrasAdapter
import app.holder.MetadataAdapter
import app.holder.RatingViewHolder
import app.holder.SeasonViewHolder
import app.holder.TabViewHolder
import app.title.FavoriteButtonHelper
import app.title.TitleMainButton
import app.ui3.PageLoader
import app.ui3.TaskQueue
import com.belvodex.kktv.R
import com.belvodex.kktv.library.helper.title.ShareHelper
import com.belvodex.kktv.sharelibrary.library.model.ShortCommentWrapper
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.ui.adapter.title.TitleHeaderViewHolder
import com.google.android.material.tabs.TabLayout
import com.pnikosis.materialishprogress.ProgressWheel

/**
 * A title's page, opened by its link <scheme>://titles/<id> or https://<deep_link_host>/titles/<id>:
 * the header, the play button, rating, comments, and the episode / about / related tabs.
 */
class TitleDetailActivity : CastActivity(), TaskQueue.CancelListener, PageLoader.Listener,
    SeasonViewHolder.SeasonCallback, TabLayout.OnTabSelectedListener {

    /**
     * The loader owns the Title that the whole page binds from; its id is set in onCreate, before
     * any load.
     */
    private val loader = TitleDetailLoader(false)
    private lateinit var header: TitleHeaderViewHolder
    private lateinit var mainButton: TitleMainButton
    private lateinit var ratingHolder: RatingViewHolder
    private lateinit var commentsHolder: CommentsViewHolder
    private lateinit var tabHolder: TabViewHolder
    private lateinit var seasonHolder: SeasonViewHolder
    private lateinit var recyclerView: RecyclerView
    private lateinit var favoriteHelper: FavoriteButtonHelper
    private lateinit var shareHelper: ShareHelper
    private var episodeAdapter: EpisodeListAdapter? = null
    private var currentTab = TabViewHolder.TabType.EPISODE_LIST

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_title_detail)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // With no link data the id is empty.
        loader.title.id = intent.data?.lastPathSegment ?: ""

        val root = findViewById<View>(R.id.layout_title_detail)
        header = TitleHeaderViewHolder(root)
        // The header observes the lifecycle so it can react to lifecycle changes itself.
        lifecycle.addObserver(header)
        mainButton = TitleMainButton(findViewById(R.id.group_main_button), findViewById<TextView>(R.id.text_main_button),
            findViewById<ProgressWheel>(R.id.progress_last_played))
        // The button stays hidden until onDataLoaded binds it to a title.
        mainButton.hideViews()
        ratingHolder = RatingViewHolder(findViewById(R.id.layout_rating), null)
        commentsHolder = CommentsViewHolder(findViewById(R.id.layout_comments)) { comments, focused -> showComments(comments, focused) }
        tabHolder = TabViewHolder(findViewById(R.id.tab_title))
        seasonHolder = SeasonViewHolder(findViewById(R.id.layout_season))
        recyclerView = findViewById(R.id.recycler_title_content)
        recyclerView.layoutManager = LinearLayoutManager(this)
        favoriteHelper = FavoriteButtonHelper(this)
        shareHelper = ShareHelper(this)
    }

    override fun onLoadData() {
        // The page itself receives the loader's callbacks.
        loader.loadTitle(this, this)
    }

    /**
     * A request the loader reports here is added to the page's load.
     */
    override fun onCancel(task: HttpRequest) = startRequest(task)

    /**
     * The request is taken out of the load; once none remain, the load ends and onDataLoaded runs.
     */
    override fun onCancelled(task: HttpRequest) = finishRequest(task)

    /**
     * A cleared queue ends the load as failed, which cancels every request.
     */
    override fun onCleared() = onLoadComplete(false)

    override fun onDataLoaded() {
        val title = loader.title
        // Related titles are requested only after the main data has arrived.
        loader.loadRelatedTitles(true)
        header.bind(title)
        header.bindStills(title)
        mainButton.bind(this, title)
        ratingHolder.bind(title)
        commentsHolder.bind(title, loader.getShortComments())
        favoriteHelper.updateFavorite(title)
        // Falls back only from the episode tab, so a tab the user picked survives reloads.
        // Example: a movie with no serials opens on METADATA.
        if (currentTab == TabViewHolder.TabType.EPISODE_LIST && title.serials.isEmpty()) {
            currentTab = TabViewHolder.TabType.METADATA
        }
        tabHolder.bind()
        tabHolder.bindTabs(currentTab, title, this)
        // A new adapter is made on every load, which resets the season and order selection.
        episodeAdapter = EpisodeListAdapter(title)
        showTab(title)
    }

    private fun showTab(title: Title) {
        val episodes = currentTab == TabViewHolder.TabType.EPISODE_LIST
        seasonHolder.itemView.visibility = if (episodes) View.VISIBLE else View.GONE
        if (episodes) {
            // The season row is bound from the episode adapter's current season index and sort
            // order.
            seasonHolder.bind(title, episodeAdapter!!.selectedIndex, !episodeAdapter!!.isAscending, this)
        }
        // METADATA and RELATED get a fresh adapter on each switch. The episode adapter is reused,
        // so its season and order persist across tab switches.
        recyclerView.adapter = when (currentTab) {
            TabViewHolder.TabType.EPISODE_LIST -> episodeAdapter
            TabViewHolder.TabType.METADATA -> MetadataAdapter(title)
            TabViewHolder.TabType.RELATED -> ExtrasAdapter(title)
        }
    }

    private fun showComments(comments: ShortCommentWrapper, keyboardFocused: Boolean) {
        ShortCommentDialog.create(loader.title, comments, keyboardFocused)
            .show(supportFragmentManager, ShortCommentDialog::class.java.simpleName)
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        // The tag must be the TabType set when the tabs were bound, or the cast fails.
        currentTab = tab.tag as TabViewHolder.TabType
        showTab(loader.title)
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}

    override fun onSeasonSelected(position: Int) {
        // The season changes while the current sort order is kept.
        episodeAdapter?.rebuildItems(position, episodeAdapter!!.isAscending)
    }

    override fun onOrderToggled(orderSelected: Boolean) {
        // The season index is left at its default. A selected toggle means descending order.
        episodeAdapter?.rebuildItems(isAsc = !orderSelected)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_title_detail, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        favoriteHelper.updateMenuIcon(menu)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.favorite -> favoriteHelper.onFavoriteClick()
            R.id.share -> shareHelper.showShareDialog(loader.title)
        }
        // The superclass result is returned even for handled items.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        mainButton.cancelAnimations()
        super.onDestroy()
    }
}
