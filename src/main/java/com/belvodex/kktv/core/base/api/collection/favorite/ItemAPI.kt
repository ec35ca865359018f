/*
 * A paged GET of the favorite titles. As a PagingCache.PagingListener it lets the paging cache add
 * page and page_size, and setSortType adds the sort query. parseData keeps the titles, summary,
 * next page and has-next flag of one response, and the getters return them.
 */
package com.belvodex.kktv.core.base.api.collection.favorite

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import app.util.JsonUtils
import com.belvodex.kktv.sharelibrary.library.model.Title
import org.json.JSONObject
import paging.PagingCache

/**
 * One page of the user's saved titles in one sort order.
 */
class ItemAPI : AuthorizedRequest(HttpMethod.GET, ApiRequest.getBaseUrl() + "v3/users/me/favorite_titles"),
    PagingCache.PagingListener {

    /**
     * value is the exact string sent as the sort query parameter, not the enum name.
     */
    enum class SortType(val value: String) {
        LATEST("latest"),
        FOLLOW_UP("follow_up"),
        EXPIRE_SOON("expire_soon")
    }

    private var titles = ArrayList<Title>()
    private var summary: JSONObject? = null
    private var nextPage = 1
    private var hasNext = false

    fun setSortType(sortType: SortType) {
        addQuery("sort", sortType.value)
    }

    override fun setPage(page: Int, pageCount: Int) {
        addQuery("page", page.toString())
        addQuery("page_size", pageCount.toString())
    }

    /**
     * Derived from the last parsed has_next; before any response hasNext is false, so this reports
     * true.
     */
    override fun isLastPage(): Boolean = !hasNext

    override fun parseData(data: JSONObject) {
        titles = JsonUtils.getList(data, "titles", Title::class.java)
        summary = data.optJSONObject("summary")
        // A response without next_page gives 1, and one without has_next gives false, which makes
        // isLastPage true.
        nextPage = data.optInt("next_page", 1)
        hasNext = data.optBoolean("has_next")
    }

    fun getTitles(): ArrayList<Title> = titles

    fun getSummary(): JSONObject? = summary

    fun getNextPage(): Int = nextPage

    fun hasNext(): Boolean = hasNext
}
