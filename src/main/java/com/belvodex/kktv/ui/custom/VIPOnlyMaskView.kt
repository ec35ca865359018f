/*
 * Shows a dark mask from its inflated layout and switches its style by episode kind. Preview
 * episodes get the black_mask_cc color and show the play-zone-limit text; other episodes get
 * black_mask_80 and drop that text from the layout.
 */
package com.belvodex.kktv.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui2.ViewIds
import com.belvodex.kktv.R

class VIPOnlyMaskView : ConstraintLayout {

    private val container: View

    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    constructor(context: Context, attributeSet: AttributeSet?, styleIndex: Int) : super(
        context,
        attributeSet,
        styleIndex
    ) {
        // With a non-null root and no attach flag, inflate attaches the layout to this view and
        // returns this view, so container is this view and lookups search its children.
        container =
            LayoutInflater.from(context).inflate(R.layout.view_vip_only_mask, this)

    }

    fun applyMaskStyle(isPreviewEpisode: Boolean) {
        container.findViewById<View>(ViewIds.maskBackground)
            .setBackgroundResource(if (isPreviewEpisode) R.color.black_mask_cc else R.color.black_mask_80)

        val textPlayZoneLimit: TextView = container.findViewById(ViewIds.textPlayZoneLimit)
        // GONE rather than INVISIBLE, so the hidden text takes no space.
        textPlayZoneLimit.visibility = if (isPreviewEpisode) View.VISIBLE else View.GONE
    }
}
