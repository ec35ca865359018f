/*
 * Shows a title's user comments as a wrapped layout of like-able chips, with a "more" chip, a
 * no-comment placeholder and a create-review link. bind() stores the ShortCommentWrapper that the
 * overflow listener, the more chip and both click handlers read later, so those handlers always
 * see the last bound list. Comment chips are reused by index from the layout's existing children,
 * and surplus children are removed. Likes go through CommentLikeManager, whose count callback
 * redraws the chip text. Guests get a login prompt; other users are handed to onShowMoreClick.
 */
package app.holder

import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView
import analytics.ButtonClickTracker
import app.analytics2.CallToSigningEvent
import app.analytics2.CommentEchoEvent
import app.dialog2.DialogLauncher
import app.title.CommentLikeManager
import app.ui.BaseViewHolder
import account.AccountSession
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Comment
import com.belvodex.kktv.sharelibrary.library.model.ShortCommentWrapper
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.ui.custom.CommentsLayout
import ui.components.UserReviewItemView
import app.text.SpannableTextBuilder

class CommentsViewHolder(
    itemView: View,
    private val onShowMoreClick: (ShortCommentWrapper, Boolean) -> Unit
) : BaseViewHolder(itemView) {
    private val commentsLayout: CommentsLayout
    private val noCommentText: View
    private val createReviewText: TextView
    private var commentWrapper = ShortCommentWrapper()
    /**
     * Created only on the first bind, so the title set on it is the one from that first call, even
     * if later binds pass a different title.
     */
    private var commentEchoEvent: CommentEchoEvent? = null

    init {
        this.createReviewText = itemView.findViewById<TextView>(R.id.text_create_review)
        this.commentsLayout = itemView.findViewById<CommentsLayout>(R.id.layout_flex_user_review)

        // nextStart is the index the layout reports; last is the last comment index. Example: 5
        // comments gives last 4, so nextStart 3 shows the more chip and nextStart 4 does not. With
        // an empty or null list, last is -1 and no chip is shown.
        commentsLayout.setLineLimit(
            2,
            object : CommentsLayout.OverflowListener {
                override fun onOverflow(nextStart: Int) {
                    val last = (commentWrapper.allComments?.size ?: 0) - 1
                    if (nextStart < last) {
                        showMoreButton(nextStart)
                    }
                }
            })

        noCommentText = itemView.findViewById(R.id.text_no_comment)
    }

    override fun bind() {}

    fun bind(title: Title, commentWrapper: ShortCommentWrapper) {
        this.commentWrapper = commentWrapper

        if (commentEchoEvent == null) {
            commentEchoEvent = CommentEchoEvent()
            commentEchoEvent!!.setTitle(title)
        }

        // A null list counts as empty, so the placeholder shows and the loop below runs zero
        // times.
        noCommentText.setVisibility(if (commentWrapper.allComments?.isEmpty() ?: true) View.VISIBLE else View.GONE)
        for (commentCount in 0..<(commentWrapper.allComments?.size ?: 0)) {
            val context = commentsLayout.context
            //假設本來有4個commentLayout，後來有新增一個，那就保留前面4個，沒有複用的才new
            var previousViewUnderThePosition: View?
            val commentItem: Comment
            // Both branches read the same comment; the only difference is whether an existing
            // child at this index is passed as the preset view.
            if (commentCount < commentsLayout.childCount) {
                previousViewUnderThePosition = commentsLayout.getChildAt(commentCount)
                commentItem = commentWrapper.allComments!![commentCount] as Comment
            } else {
                previousViewUnderThePosition = null
                commentItem = commentWrapper.allComments!![commentCount] as Comment
            }
            val reviewItem = UserReviewItemView(
                context = context,
                presetTextBox = previousViewUnderThePosition,
                container = commentsLayout,
                selected = commentItem.isLike,
                commentClickListener = { view ->
                    onCommentClick(commentItem, view)
                })
            // comment!! throws if a comment has no text, although onCommentClick tolerates null
            // text.
            reviewItem.commentTextView.setText(
                buildCountText(
                    textView = reviewItem.commentTextView,
                    comment = commentItem.comment!!,
                    count = commentItem.count
                )
            )
        }

        // Example: 6 existing children and 4 comments removes indices 5 and then 4, so the layout
        // ends with exactly one child per comment.
        if (commentsLayout.childCount > (commentWrapper.allComments?.size ?: 0)) {
            // Remove from the end so the remaining indices stay valid
            for (j in commentsLayout.childCount - 1 downTo (commentWrapper.allComments?.size ?: 0)) {
                commentsLayout.removeViewAt(j)
            }
        }

        createReviewText.setVisibility(if (title.isValid) View.VISIBLE else View.GONE)
        // When the title is invalid the view is already GONE, so only the self-comment limit
        // decides the label of a visible link.
        val createReviewTextId: Int = if (!commentWrapper.isSelfCommentsLimitReached()
            && title.isValid
        )
            R.string.user_go_review
        else
            R.string.user_go_more
        createReviewText.text = itemView.context.getString(createReviewTextId)

        createReviewText.setOnClickListener(
            View.OnClickListener({ view: View ->
                onCreateReviewClick(
                    view
                )
            })
        )
    }

    /**
     * A comment with null text is not sent as a like.
     */
    private fun onCommentClick(comment: Comment, textWrapper: View) {
        comment.comment
            ?.let { toggleLike(it, comment, textWrapper) }
    }

    /**
     * Guests see the sign-up prompt tagged for comment creation; other users trigger the same
     * callback as the more chip, with false.
     */
    private fun onCreateReviewClick(view: View) {
        if (AccountSession.getInstance().isGuest()) {
            DialogLauncher.showLoginPrompt(
                view.context,
                view.context.getString(R.string.sign_up_tip_title_social_feature),
                view.context.getString(R.string.sign_up_tip_description_comment_and_rating),
                callToSigningButton = CallToSigningEvent.CallToSigningButton.DETAIL_CREATE_COMMENT,
                buttonAction = ButtonClickTracker.ButtonAction.new_comment_to_sign_up
            )
        } else {
            onShowMoreClick.invoke(commentWrapper, false)
        }
    }

    /**
     * The new like state is the inverse of the clicked view's selected state. Only after the
     * manager reports the new count is the text redrawn, the parent's selected state set and the
     * floating hint shown, and only when the clicked view is a TextView.
     */
    private fun toggleLike(comment: String, commentModel: Comment, textWrapper: View) {
        val isLike = !textWrapper.isSelected
        CommentLikeManager.sendLike(
            commentModel,
            isLike,
            commentEchoEvent
        ) { count: Int ->
            if (textWrapper is TextView) {
                textWrapper.setText(
                    buildCountText(
                        textWrapper,
                        comment,
                        count
                    )
                )
                (textWrapper.parent as View).isSelected = isLike
                commentsLayout.showFloatingHint(textWrapper, isLike)
            }
        }
    }

    /**
     * Reuses the child at nextStart as the more chip, drawn selected with a capsule mask and a
     * fixed width. The label is the number of comments from nextStart onward, capped at 10 and
     * followed by "+": 25 comments at nextStart 3 gives "10+", 7 at nextStart 3 gives "4+".
     */
    private fun showMoreButton(nextStart: Int) {
        val moreButtonWidth: Int =
            itemView.context.resources.getDimensionPixelSize(R.dimen.comment_more_button_width)
        val context = commentsLayout.context
        val previousViewUnderThePosition =
            commentsLayout.getChildAt(nextStart)
        val reviewItem = UserReviewItemView(
            context = context,
            presetTextBox = previousViewUnderThePosition,
            useCapsuleMask = true,
            selected = true,
            itemClickListener = { view ->
                onMoreButtonClick(view)
            },
            commentWidth = moreButtonWidth
        )
        val leftCommentsSize = (commentWrapper.allComments?.size ?: 0) - nextStart
        val text: String =
            ((if (leftCommentsSize > 10) 10 else leftCommentsSize).toString() + "+")
        reviewItem.commentTextView.setText(text)
    }

    /**
     * Same flow as the create-review link, but the prompt is tagged for the more-comments button.
     */
    private fun onMoreButtonClick(view: View) {
        if (AccountSession.getInstance().isGuest()) {
            DialogLauncher.showLoginPrompt(
                view.context,
                view.context.getString(R.string.sign_up_tip_title_social_feature),
                view.context.getString(R.string.sign_up_tip_description_comment_and_rating),
                callToSigningButton = CallToSigningEvent.CallToSigningButton.DETAIL_MORE_COMMENTS,
                buttonAction = ButtonClickTracker.ButtonAction.more_comment_to_sign_up
            )
        } else {
            onShowMoreClick.invoke(commentWrapper, false)
        }
    }

    /**
     * Appends a space and the count, for example "Nice" and 3 become "Nice 3". The TextView's
     * pixel text size is truncated to Int.
     */
    private fun buildCountText(
        textView: TextView,
        comment: String,
        count: Int
    ): SpannableStringBuilder? {
        val combinedComment: String = StringBuilder(comment).append(" " + count).toString()
        val commentTextSize = textView.getTextSize().toInt()

        return buildCommentText(combinedComment, commentTextSize)
    }

    /**
     * Passes the index of the first space and the number of characters from it to the end. For
     * "Nice 3" that is index 4 and length 2. Text with spaces in the comment itself gives an
     * earlier index, so "So good 3" yields 2 and 7.
     */
    private fun buildCommentText(comment: String, textSize: Int): SpannableStringBuilder? {
        val spaceIndex: Int
        val SPACE = " "
        spaceIndex = comment.indexOf(SPACE)

        return SpannableTextBuilder.build(
            itemView.context,
            comment,
            R.color.white,
            textSize,
            spaceIndex,
            comment.length - spaceIndex
        )
    }
}
