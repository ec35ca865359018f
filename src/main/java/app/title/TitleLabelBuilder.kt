/*
 * Fills a LinearLayout with styled label views for a title. It picks the label list that matches
 * the current user's role, then turns each of the first few labels into a coloured chip. Two
 * setters that can be chained control whether expire-soon labels appear and on which side each
 * chip gets its margin.
 */
package app.title

import account.AccountSession
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact
import com.belvodex.kktv.sharelibrary.library.model.User
import resource.StringProvider

class TitleLabelBuilder {
    /**
     * A skipped expire-soon label still uses one of addLabels' slots, because take runs before the
     * filter. With labels EXPIRE_SOON then VIP and a maximum of 2, only VIP shows; with a maximum
     * of 1, nothing shows.
     */
    private var expireSoonEnabled = false
    /**
     * True puts the margin at the start of each chip; false puts it at the end.
     */
    private var alignStart = true

    fun setExpireSoon(expireSoon: Boolean): TitleLabelBuilder {
        expireSoonEnabled = expireSoon
        return this
    }

    fun setAlignStart(alignBegin: Boolean): TitleLabelBuilder {
        alignStart = alignBegin
        return this
    }

    private fun createLabelView(context: Context, backgroundResId: Int, text: String): TextView {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                if (alignStart) {
                    marginStart = context.resources.getDimensionPixelSize(R.dimen.margin_horizontal_content_label)
                } else {
                    marginEnd = context.resources.getDimensionPixelSize(R.dimen.margin_horizontal_content_label)
                }
            }

            setText(text)
            setBackgroundResource(backgroundResId)
            setTextColor(Color.WHITE)
            // getDimensionPixelSize has already converted to pixels, so the size is passed as px
            // to avoid scaling it again.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelSize(R.dimen.text_size_10_8).toFloat())
            letterSpacing = 0.1f

            with(context.resources) {
                val horizontalPadding = getDimensionPixelSize(R.dimen.padding_horizontal_content_label)
                val verticalPadding = getDimensionPixelSize(R.dimen.padding_vertical_content_label)
                setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            }
        }
    }

    fun addLabels(container: LinearLayout, titleModel: TitleCompact, maximumCount: Int) {
        // Clears first, so a reused container does not build up labels from earlier binds.
        container.removeAllViews()

        val session: AccountSession = AccountSession.getInstance()
        // The checks run in order, so a free-trial role wins over the guest check. A null user who
        // is not a guest gets the regular labels.
        val contentLabels = when {
            session.user?.role == User.Role.FREE_TRIAL -> titleModel.contentLabelsForFreeTrail
            session.user?.role == User.Role.EXPIRED || session.isGuest() -> titleModel.contentLabelsForExpired
            else -> titleModel.contentLabels
        }

        // coerceAtLeast keeps a negative maximum from making take throw, so it shows no labels.
        // Label types not matched below add nothing but still use a slot.
        contentLabels.asSequence().take(maximumCount.coerceAtLeast(0)).forEach {
            when (it) {
                TitleCompact.Label.COMING_SOON -> {
                    // Live content gets the live variant of both the text and the background.
                    val textResId = if (titleModel.isLiveContent)
                        R.string.title_label_coming_soon_live else R.string.title_label_coming_soon
                    val backgroundResId = if (titleModel.isLiveContent)
                        R.drawable.background_content_coming_soon_live else R.drawable.background_content_coming_soon
                    container.addView(createLabelView(container.context, backgroundResId,
                            StringProvider.getInstance().getString(textResId)))
                }
                TitleCompact.Label.VIP -> {
                    container.addView(createLabelView(container.context, R.drawable.background_content_label_vip,
                            StringProvider.getInstance().getString(R.string.title_label_vip)))
                }
                TitleCompact.Label.PARTIAL_EPISODES_FREE -> {
                    container.addView(createLabelView(container.context, R.drawable.background_content_label_partial_free,
                            StringProvider.getInstance().getString(R.string.title_label_partial_free)))
                }
                TitleCompact.Label.NEW_ARRIVAL -> {
                    container.addView(createLabelView(container.context, R.drawable.background_content_label_new_arrival,
                            StringProvider.getInstance().getString(R.string.title_label_new_arrival)))
                }
                TitleCompact.Label.DUAL_SUBTITLE -> {
                    container.addView(createLabelView(container.context, R.drawable.background_content_label_dual_subtitle,
                            StringProvider.getInstance().getString(R.string.title_label_dual_subtitle)))
                }
                TitleCompact.Label.EXPIRE_SOON -> {
                    if (expireSoonEnabled) {
                        container.addView(createLabelView(container.context, R.drawable.background_content_label_expire_soon,
                                StringProvider.getInstance().getString(R.string.title_label_expire_soon)))
                    }
                }
                else -> {
                }
            }
        }
    }
}
