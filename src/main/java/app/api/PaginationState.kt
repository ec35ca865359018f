package app.api

import org.json.JSONObject

/**
 * A helper class to manage state for paginated API requests.
 */
class PaginationState {
    private var page = 0
    private var pageSize = 0
    private var total = 0

    /**
     * Page 3 of size 20 with total 55 gives 55 - 60 < 0, so this is the last page. Missing keys
     * read as 0.
     */
    val isLastPage: Boolean
        get() = (total - (page * pageSize)) <= 0

    fun updateFromJson(dataObject: JSONObject) {
        page = dataObject.optInt("page")
        total = dataObject.optInt("total")
    }

    fun setPageSize(size: Int) {
        pageSize = size
    }
}
