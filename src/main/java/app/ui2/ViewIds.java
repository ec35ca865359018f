/*
 * Re-exposes generated R.id values as plain static int fields in app.ui2. Code in that package can
 * then reach these ids without importing the app's R class; the class holds no state.
 */
package app.ui2;

import com.belvodex.kktv.R;

/** View ids under the names the payment, promotion, rating and mask views look them up by. */
public final class ViewIds {
    public static final int toolbar = R.id.toolbar;
    public static final int progressBar = R.id.progress_bar;
    public static final int productList = R.id.product_list;
    public static final int productView = R.id.productView;
    public static final int subscriptionTip = R.id.subscription_tip;
    public static final int textTip = R.id.text_tip;
    public static final int manage = R.id.manage;
    /**
     * The field name differs from the resource name (image_promotion), so searching by the
     * resource name won't find users of this field.
     */
    public static final int promoImage = R.id.image_promotion;
    public static final int buttonClose = R.id.button_close;
    public static final int labelAd = R.id.label_ad;
    public static final int buttonUpgrade = R.id.button_upgrade;
    public static final int buttonLink = R.id.button_link;
    public static final int ratingBar = R.id.rating_bar;
    public static final int textSubmit = R.id.text_submit;
    public static final int imageClose = R.id.image_close;
    public static final int textHint = R.id.text_hint;
    /**
     * This field maps to view_mask_background, and textPlayZoneLimit below maps to
     * text_play_zone_limit; the field names drop or reorder parts of the resource names.
     */
    public static final int maskBackground = R.id.view_mask_background;
    public static final int textPlayZoneLimit = R.id.text_play_zone_limit;
}
