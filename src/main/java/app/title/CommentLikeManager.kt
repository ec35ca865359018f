/*
 * Sends like and unlike requests for comments from one app-wide object and passes the outcome to
 * registered listeners. sendLike stores the new request as the current one and executes it with a
 * LikeCallback. On success the callback updates the comment's like flag and count in place,
 * reports the new count through the lambda and the optional echo event, then calls onLikeChanged
 * on each listener.
 */
package app.title

import api.ApiError
import api.HttpRequest
import app.analytics2.CommentEchoEvent
import app.comment.LikeCommentRequest
import com.belvodex.kktv.sharelibrary.library.model.Comment

object CommentLikeManager {

    /**
     * Only the most recent request is held, so cancelLike reaches just that one; earlier requests
     * replaced here can no longer be cancelled through this object.
     */
    private var currentRequest: LikeCommentRequest? = null
    private val listeners: MutableList<CommentLikeListener> = ArrayList()

    fun addListener(listener: CommentLikeListener) {
        listeners.add(listener)
    }

    fun cancelLike() {
        currentRequest?.cancel()
    }

    fun sendLike(comment: Comment, on: Boolean, echoEvent: CommentEchoEvent?, echoCommentSuccess: (Int) -> Unit) {
        val request = LikeCommentRequest(comment.id, on)
        request.setListener(LikeCallback(on, echoCommentSuccess, comment, echoEvent))
        currentRequest = request
        currentRequest?.execute()
    }

    fun removeListener(listener: CommentLikeListener) {
        listeners.remove(listener)
    }

    interface CommentLikeListener {
        fun onLikeChanged()

        fun onPermissionDenied()
    }

    private class LikeCallback(
        private val liked: Boolean,
        private val echoCommentSuccess: (Int) -> Unit,
        private val comment: Comment,
        private val echoEvent: CommentEchoEvent?
    ) : HttpRequest.Listener {

        override fun onSuccess() {
            val delta = if (liked) {
                1
            } else {
                -1
            }
            // The lambda gets the count after the change even though the field is updated below:
            // liking a comment with count 10 passes 11, and unliking passes 9.
            echoCommentSuccess.invoke(comment.count + delta)
            comment.isLike = liked
            comment.count = comment.count + delta
            for (listener in listeners) {
                listener.onLikeChanged()
            }

            if (echoEvent != null) {
                echoEvent.commentEchoed(comment.comment, comment.count)
            }
        }

        override fun onError(error: ApiError?) {
            if (error != null && error.code == 403) {
                // Only a 403 whose response subtype equals this exact permission message reaches
                // the listeners; the subtype is read from currentRequest, the latest request sent,
                // not from the request this callback belongs to.
                if (currentRequest?.getResponse()?.subtype == "You don't have permission to dislike comment") {
                    for (listener in listeners) {
                        listener.onPermissionDenied()
                    }
                }
            }
        }
    }
}
