/*
 * Builds an authorized GET for one title's comments, adding the signed-in user's id only when the
 * session is not a guest, and keeps the parsed response in a wrapper that callers read after the
 * request completes.
 */
package app.comment

import account.AccountSession
import api.HttpMethod
import app.api.AuthorizedRequest
import com.belvodex.kktv.sharelibrary.library.model.ShortCommentWrapper
import org.json.JSONObject

class CommentListRequest(titleId: String) : AuthorizedRequest(HttpMethod.GET, "https://comment.api.example/v1/comments") {

    private var comments = ShortCommentWrapper()

    init {
        super.addQuery("titleId", titleId)
        with(AccountSession.getSharedInstance()) {
            if (!isGuest()) super.addQuery("userId", user!!.id)
        }
    }

    override fun parseData(dataObject: JSONObject) {
        comments.clear()
        comments = ShortCommentWrapper(dataObject)
    }

    fun getComments(): ShortCommentWrapper = comments
}
