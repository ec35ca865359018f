/*
 * Binds the product card layout to fifteen typed child views, among them images, prices, labels, a
 * buy button, spacers and masks. inflate places the layout's children straight into a given parent
 * and then treats that parent as the root. bind looks up every child in a fixed order and throws
 * if any one is absent, so a binding only exists when all fifteen views were found. The fields are
 * final and are set once in the private constructor, so later code can reach them without further
 * lookups.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.belvodex.kktv.R;

public final class ViewProductBinding implements ViewBinding {
    /**
     * Typed as a plain View because the root is whatever container the children were inflated
     * into, not a view the layout declares itself.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final ImageView bgView;

    @NonNull
    public final Space bottomSpace;

    @NonNull
    public final TextView buttonBuy;

    @NonNull
    public final MaterialCardView cardView;

    @NonNull
    public final ImageView imageLabel;

    @NonNull
    public final TextView textCurrency;

    @NonNull
    public final TextView textDescription;

    @NonNull
    public final TextView textDiscountPrice;

    @NonNull
    public final TextView textLabel;

    @NonNull
    public final TextView textPrice;

    @NonNull
    public final TextView textTitle;

    @NonNull
    public final TextView textUnit;

    @NonNull
    public final Space topSpace;

    @NonNull
    public final View viewMask;

    @NonNull
    public final View viewMaskLabel;

    /**
     * Only bind calls this constructor, after every lookup has succeeded, so none of the fields is
     * ever null.
     */
    private ViewProductBinding(@NonNull View rootView, @NonNull ImageView bgView,
            @NonNull Space bottomSpace, @NonNull TextView buttonBuy,
            @NonNull MaterialCardView cardView, @NonNull ImageView imageLabel,
            @NonNull TextView textCurrency, @NonNull TextView textDescription,
            @NonNull TextView textDiscountPrice, @NonNull TextView textLabel,
            @NonNull TextView textPrice, @NonNull TextView textTitle, @NonNull TextView textUnit,
            @NonNull Space topSpace, @NonNull View viewMask, @NonNull View viewMaskLabel) {
        this.rootView = rootView;
        this.bgView = bgView;
        this.bottomSpace = bottomSpace;
        this.buttonBuy = buttonBuy;
        this.cardView = cardView;
        this.imageLabel = imageLabel;
        this.textCurrency = textCurrency;
        this.textDescription = textDescription;
        this.textDiscountPrice = textDiscountPrice;
        this.textLabel = textLabel;
        this.textPrice = textPrice;
        this.textTitle = textTitle;
        this.textUnit = textUnit;
        this.topSpace = topSpace;
        this.viewMask = viewMask;
        this.viewMaskLabel = viewMaskLabel;
    }

    @Override
    @NonNull
    public View getRoot() {
        // When the binding came from inflate, this is the parent that was passed in, since the
        // layout has no root of its own.
        return rootView;
    }

    @NonNull
    public static ViewProductBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // The explicit check makes a null parent fail with a clear message before inflation
        // starts, because there is no root view to bind without a parent.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // Inflating with a parent and no attach flag adds the layout's children to the parent.
        // bind then receives the parent, and all lookups run against it.
        inflater.inflate(R.layout.view_product, parent);
        return bind(parent);
    }

    @NonNull
    public static ViewProductBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block gives one exit point for a missing view; id is updated before every
        // lookup, so the error always reports the view that failed first.
        missingId: {
            id = R.id.bg_view;
            ImageView bgView = ViewBindings.findChildViewById(rootView, id);
            if (bgView == null) {
                break missingId;
            }

            id = R.id.bottom_space;
            Space bottomSpace = ViewBindings.findChildViewById(rootView, id);
            if (bottomSpace == null) {
                break missingId;
            }

            id = R.id.button_buy;
            TextView buttonBuy = ViewBindings.findChildViewById(rootView, id);
            if (buttonBuy == null) {
                break missingId;
            }

            id = R.id.card_view;
            // The card lookup is typed as MaterialCardView. If the layout declares another view
            // type under this ID, the generic lookup throws a ClassCastException instead of taking
            // the missing-ID path.
            MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
            if (cardView == null) {
                break missingId;
            }

            id = R.id.image_label;
            ImageView imageLabel = ViewBindings.findChildViewById(rootView, id);
            if (imageLabel == null) {
                break missingId;
            }

            id = R.id.text_currency;
            TextView textCurrency = ViewBindings.findChildViewById(rootView, id);
            if (textCurrency == null) {
                break missingId;
            }

            id = R.id.text_description;
            TextView textDescription = ViewBindings.findChildViewById(rootView, id);
            if (textDescription == null) {
                break missingId;
            }

            id = R.id.text_discount_price;
            TextView textDiscountPrice = ViewBindings.findChildViewById(rootView, id);
            if (textDiscountPrice == null) {
                break missingId;
            }

            id = R.id.text_label;
            TextView textLabel = ViewBindings.findChildViewById(rootView, id);
            if (textLabel == null) {
                break missingId;
            }

            id = R.id.text_price;
            TextView textPrice = ViewBindings.findChildViewById(rootView, id);
            if (textPrice == null) {
                break missingId;
            }

            id = R.id.text_title;
            TextView textTitle = ViewBindings.findChildViewById(rootView, id);
            if (textTitle == null) {
                break missingId;
            }

            id = R.id.text_unit;
            TextView textUnit = ViewBindings.findChildViewById(rootView, id);
            if (textUnit == null) {
                break missingId;
            }

            id = R.id.top_space;
            Space topSpace = ViewBindings.findChildViewById(rootView, id);
            if (topSpace == null) {
                break missingId;
            }

            id = R.id.view_mask;
            // Both mask views are looked up as plain View, so any widget type is accepted for
            // them.
            View viewMask = ViewBindings.findChildViewById(rootView, id);
            if (viewMask == null) {
                break missingId;
            }

            id = R.id.view_mask_label;
            View viewMaskLabel = ViewBindings.findChildViewById(rootView, id);
            if (viewMaskLabel == null) {
                break missingId;
            }

            // The constructor is reached only when all fifteen lookups have returned a view.
            return new ViewProductBinding(rootView, bgView, bottomSpace, buttonBuy, cardView,
                    imageLabel, textCurrency, textDescription, textDiscountPrice, textLabel,
                    textPrice, textTitle, textUnit, topSpace, viewMask, viewMaskLabel);
        }
        // Resolving the name through the root's Resources turns the int ID into a readable
        // resource name for the exception.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
