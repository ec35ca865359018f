/*
 * Sends an authorized PATCH whose JSON body carries the comment id, the like flag and, for
 * non-guest sessions, the user id; the response body is ignored.
 */
package app.comment

import account.AccountSession
import api.HttpMethod
import app.api.AuthorizedRequest
import org.json.JSONObject

class LikeCommentRequest(commentId: String, isLike: Boolean) : AuthorizedRequest(HttpMethod.PATCH, "https://comment.api.example/v1/comments/like") {

    init {
        super.setBody(JSONObject().apply {
            put("commentId", commentId)
            with(AccountSession.getSharedInstance()) {
                if (!isGuest()) put("userId", user!!.id)
            }
            put("isLike", isLike)
        }.toString())
    }

    override fun parseData(dataObject: JSONObject) {
        // Do nothing
    }

}
