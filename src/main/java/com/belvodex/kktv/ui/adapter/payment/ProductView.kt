/*
 * Shows one product card with a title, prices, an optional promotional label and a buy button.
 * bind fills every text and visibility from plain strings. It then loads a background chosen by
 * the selected flag, with the card's two top corners rounded. Taps on the buy button go to the
 * listener last passed to setBuyClickedListener, or nowhere if there is none.
 */
package com.belvodex.kktv.ui.adapter.payment

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.binding.ViewProductBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.request.RequestOptions
import com.belvodex.kktv.R
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import app.pip.DpUtils

class ProductView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val binding = ViewProductBinding.inflate(LayoutInflater.from(context),this)
    private var buyClickListener: OnBuyClickListener? = null

    init {
        // The listener is read at tap time, so one set or cleared after init still takes effect.
        binding.buttonBuy.setOnClickListener {
            buyClickListener?.onBuyClick()
        }
    }

    // both masks cover the card while it is not enabled
    fun setMaskVisible(enabled: Boolean) {
        if (enabled) {
            binding.viewMask.visibility = View.GONE
            binding.viewMaskLabel.visibility = View.GONE
        } else {
            binding.viewMask.visibility = View.VISIBLE
            binding.viewMaskLabel.visibility = View.VISIBLE
        }
    }

    fun bind(
        title: String,
        description: String,
        unit: String,
        price: String,
        discountPrice: String,
        label: String,
        buttonText: String,
        selected: Boolean
    ) {
        binding.textTitle.text = title
        binding.textDescription.text = description
        binding.textUnit.text = unit
        binding.textPrice.text = price
        binding.buttonBuy.text = buttonText
        // The strike-through flag must be cleared in the other branch because paint flags persist
        // across bind calls. With price "300" and discount "250", 300 is struck through and 250 is
        // shown.
        if (discountPrice.isNotEmpty()) {
            binding.textPrice.paintFlags = binding.textPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            binding.textDiscountPrice.visibility = View.VISIBLE
            binding.textDiscountPrice.text = discountPrice
        } else {
            binding.textPrice.paintFlags = binding.textPrice.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            binding.textDiscountPrice.visibility = View.GONE
        }
        // The literal text "null" is treated like an empty label and hides both label views.
        val showLabel = label.isNotEmpty() && label != "null"
        binding.textLabel.visibility = if (showLabel) View.VISIBLE else View.GONE
        binding.imageLabel.visibility = if (showLabel) View.VISIBLE else View.GONE
        binding.textLabel.text = label
        // Two single-corner transformations are combined so that only the top-left and top-right
        // corners get a 6 dp radius, with no margin.
        val multiTransformation = MultiTransformation(
            RoundedCornersTransformation(
                DpUtils.dpToPx(
                    6,
                    context
                ), 0, RoundedCornersTransformation.CornerType.TOP_RIGHT
            ), RoundedCornersTransformation(
                DpUtils.dpToPx(
                    6,
                    context
                ), 0, RoundedCornersTransformation.CornerType.TOP_LEFT
            )
        )
        Glide.with(this).load(if (selected) R.drawable.iab_item_bg else R.drawable.background_product_item_card)
            .apply(RequestOptions.bitmapTransform(multiTransformation)).into(binding.bgView)
    }

    /**
     * This replaces any previous listener; passing null makes buy taps do nothing.
     */
    fun setBuyClickedListener(listener: OnBuyClickListener?) {
        buyClickListener = listener
    }

    interface OnBuyClickListener {
        fun onBuyClick()
    }
}
