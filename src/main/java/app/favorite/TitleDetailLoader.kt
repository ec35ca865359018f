/*
 * Loads the data for a title page. The title, an optional extra title, short comments, related
 * titles and a recommendation list each come from a separate request. loadTitle builds these
 * requests and hands them to the TaskQueue listener. Each request reports to the PageLoader
 * listener when it finishes. The comment and related-title requests stay in fields so that
 * getShortComments and loadRelatedTitles can read their results, so those two need loadTitle to
 * run first.
 */
package app.favorite

import api.ApiError
import api.HttpRequest
import api2.RecommendationRequest
import app.api2.RelatedTitlesRdcRequest
import app.api2.RelatedTitlesRequest
import app.api2.TitleRequest
import app.comment.CommentListRequest
import app.ui3.PageLoader
import app.ui3.TaskQueue
import com.belvodex.kktv.sharelibrary.library.model.ShortCommentWrapper
import com.belvodex.kktv.sharelibrary.library.model.Title

open class TitleDetailLoader(private val isSeries: Boolean) {

    var loadState = TitleState.UNKNOWN
    /**
     * Starts empty, and loadTitle reads its id to build every request; on success the whole object
     * is replaced by the fetched title.
     */
    var title: Title = Title()

    private var movieRequest: RelatedTitlesRequest? = null
    private var seriesRequest: RelatedTitlesRdcRequest? = null
    private var commentsRequest: CommentListRequest? = null

    /**
     * Returns an empty wrapper while no comment request exists, which is the case before the title
     * request succeeds or when isRequestable is false.
     */
    fun getShortComments(): ShortCommentWrapper {
        return commentsRequest?.getComments() ?: ShortCommentWrapper()
    }

    /**
     * Copies titles only when isRdc is true, from whichever request isSeries selects; before
     * loadTitle that field is null and the !! throws.
     */
    fun loadRelatedTitles(isRdc: Boolean) {
        if (isRdc) {
            title.relatedTitles =
                if (isSeries) seriesRequest!!.titles
                else movieRequest!!.titles
        }
    }

    fun loadTitle(action: TaskQueue.CancelListener, response: PageLoader.Listener) {
        val request = TitleRequest(title.id)
        request.listener = object : HttpRequest.Listener {
            override fun onSuccess() {
                // Replaced first so that the extra check and the comment request below use the
                // fetched title and its id, not the placeholder.
                title = request.title
                title.extra?.also {
                    // An extra with an empty id is skipped, so no second title request goes out.
                    if (it.id.isNotEmpty()) {
                        val extraTitleRequest = TitleRequest(it.id)
                        extraTitleRequest.listener = object : HttpRequest.Listener {
                            override fun onSuccess() {
                                title.extra = extraTitleRequest.title
                                response.onCancelled(extraTitleRequest)
                            }

                            override fun onError(error: ApiError) {
                                // Only a 404 on the extra title changes loadState, and nothing
                                // here sets it back to UNKNOWN.
                                if (error.code == 404) {
                                    loadState = TitleState.TITLE_NOT_FOUND
                                }
                                response.onCancelled(extraTitleRequest)
                            }
                        }
                        action.onCancel(extraTitleRequest)
                    }
                }

                // Subclasses can override isRequestable to skip comments, which leaves
                // commentsRequest null.
                if (isRequestable) {
                    commentsRequest = CommentListRequest(title.id)
                    commentsRequest!!.listener = object : HttpRequest.Listener {
                        override fun onSuccess() {
                            response.onCancelled(commentsRequest!!)
                        }

                        override fun onError(error: ApiError) {
                            response.onCancelled(commentsRequest!!)
                        }
                    }
                    action.onCancel(commentsRequest!!)
                }

                response.onCancelled(request)
            }

            override fun onError(error: ApiError) {
                response.onCleared()
            }
        }

        // Only the related-title request that matches isSeries is created, and the other field
        // keeps its earlier value.
        if (isSeries) {
            seriesRequest = RelatedTitlesRdcRequest(title.id)
            seriesRequest!!.listener = object : HttpRequest.Listener {
                override fun onSuccess() {
                    response.onCancelled(seriesRequest!!)
                }

                override fun onError(error: ApiError) {
                    response.onCancelled(seriesRequest!!)
                }
            }
        } else {
            movieRequest = RelatedTitlesRequest(title.id)
            movieRequest!!.listener = object : HttpRequest.Listener {
                override fun onSuccess() {
                    response.onCancelled(movieRequest!!)
                }

                override fun onError(error: ApiError) {
                    response.onCancelled(movieRequest!!)
                }
            }
        }

        val recommendation = RecommendationRequest()
        recommendation.listener = object : HttpRequest.Listener {
            override fun onSuccess() {
                response.onCancelled(recommendation)
            }

            override fun onError(error: ApiError) {
                response.onCancelled(recommendation)
            }
        }

        // These three are handed over at once, while the extra and comment requests are handed
        // over later from the title success callback.
        action.onCancel(request)
        action.onCancel(if (isSeries) seriesRequest!! else movieRequest!!)
        action.onCancel(recommendation)
    }

    protected open val isRequestable: Boolean
        get() = true

    enum class TitleState {
        TITLE_NOT_FOUND,
        UNKNOWN
    }
}
