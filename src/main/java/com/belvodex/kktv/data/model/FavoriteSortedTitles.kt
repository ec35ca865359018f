/*
 * Keeps favorite titles per sort order across page loads. save appends a page and records its
 * paging state. reset drops one order so its next load starts from page 1. A summary object is
 * held beside them.
 */
package com.belvodex.kktv.data.model

import com.belvodex.kktv.core.base.api.collection.favorite.ItemAPI.SortType
import com.belvodex.kktv.sharelibrary.library.model.Title
import org.json.JSONObject

/**
 * The saved titles loaded so far in each sort order, with the next page to load.
 */
class FavoriteSortedTitles {
    /**
     * A fresh entry starts at page 1 with hasNext true. Titles are stored untyped and filtered to
     * Title when read.
     */
    private class Loaded(val titles: ArrayList<Any> = ArrayList(), var nextPage: Int = 1, var hasNext: Boolean = true)

    private val loaded = HashMap<SortType, Loaded>()
    private var summary: JSONObject? = null

    fun setSummary(summary: JSONObject?) {
        this.summary = summary
    }

    fun save(sortType: SortType, titles: ArrayList<Any>, nextPage: Int, hasNext: Boolean) {
        // getOrPut creates the entry on the first save, so hasCache is true from then until reset.
        loaded.getOrPut(sortType) { Loaded() }.apply {
            this.titles.addAll(titles)
            this.nextPage = nextPage
            this.hasNext = hasNext
        }
    }

    fun reset(sortType: SortType) {
        loaded.remove(sortType)
    }

    fun hasCache(sortType: SortType): Boolean = loaded.containsKey(sortType)

    fun getTitles(sortType: SortType): ArrayList<Title> =
        ArrayList(loaded[sortType]?.titles?.filterIsInstance<Title>() ?: emptyList())

    fun getNextPage(sortType: SortType): Int = loaded[sortType]?.nextPage ?: 1

    /**
     * An order that was never saved is not reported as all loaded, so a caller still fetches it.
     */
    fun isAllLoaded(sortType: SortType): Boolean = loaded[sortType]?.hasNext == false
}
