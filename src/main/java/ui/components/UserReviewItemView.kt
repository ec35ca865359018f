/*
 * Sets up one review comment box, either restyling a box passed in or inflating a new one into the
 * flex container, then applies its selection state, width and click handling. Taps from guests
 * open a sign-up prompt instead of reaching the listeners. For signed-in users, the comment
 * listener gets the text view first, then the item listener gets the box. No children are added to
 * the ConstraintLayout itself.
 */
package ui.components

import account.AccountSession
import analytics.ButtonClickTracker
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics2.CallToSigningEvent
import app.dialog2.DialogLauncher
import com.google.android.flexbox.FlexboxLayout
import com.belvodex.kktv.R

class UserReviewItemView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    presetTextBox: View? = null,
    useCapsuleMask: Boolean = false,
    container: FlexboxLayout? = null,
    selected: Boolean = false,
    commentClickListener: View.OnClickListener? = null,
    itemClickListener: View.OnClickListener? = null,
    commentWidth: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var commentTextView: TextView

    init {
        // Determine whether to reuse preset textBox or inflater a new textBox
        val textBox = presetTextBox
            ?.also {
                // Capsule mask effect
                val background = if (useCapsuleMask) {
                    R.drawable.shape_white_mask_19_capsule_34dp_with_accent_outline_1dp
                } else {
                    R.drawable.selector_user_review
                }
                it.setBackgroundResource(background)
            }
            ?: let {
                // Passing the container with attachToRoot false gives the view that container's
                // layout params without attaching it, which the margin step relies on; addView
                // attaches it afterwards. With no container, no margins are set.
                LayoutInflater.from(context)
                    .inflate(R.layout.view_user_review_item, container, false)
                    .apply {
                        val horizontalSpacing =
                            resources.getDimensionPixelSize(R.dimen.comment_horizontal_spacing)
                        val verticalSpacing =
                            resources.getDimensionPixelSize(R.dimen.comment_vertical_spacing)

                        (layoutParams as? FlexboxLayout.LayoutParams)?.apply {
                            // Margins go only on the right and bottom, spacing neighbouring boxes
                            // apart.
                            setMargins(
                                0,
                                0,
                                horizontalSpacing,
                                verticalSpacing,
                            )
                        }
                        container?.addView(this)
                    }
            }

        // The box must contain a view with the comment id; otherwise this non-null assignment
        // throws.
        commentTextView = textBox.findViewById(R.id.comment)
        textBox.isSelected = selected

        textBox.setOnClickListener {
            handleCommentClick(
                commentClickListener,
                itemClickListener,
                it,
            )
        }

        // A width of 0 means unset, so the text wraps its content; any other value, including a
        // negative constant such as MATCH_PARENT, is applied as given.
        if (commentWidth != 0) {
            commentTextView.layoutParams.width = commentWidth
        } else {
            commentTextView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    private fun handleCommentClick(
        commentClickListener: View.OnClickListener?,
        itemClickListener: View.OnClickListener?,
        view: View,
    ) {
        if (AccountSession.sharedInstance.isGuest()) {
            // Guests are asked to sign up
            view.context.let { context ->
                DialogLauncher.showLoginPrompt(
                    context = context,
                    context.getString(R.string.sign_up_tip_title_social_feature),
                    description = context.getString(R.string.sign_up_tip_description_comment_and_rating),
                    callToSigningButton = CallToSigningEvent.CallToSigningButton.DETAIL_ECHO_COMMENT,
                    buttonAction = ButtonClickTracker.ButtonAction.echo_comment_to_sign_up,
                )
            }
        } else {
            commentClickListener?.onClick(commentTextView)
            itemClickListener?.onClick(view)
        }
    }
}
