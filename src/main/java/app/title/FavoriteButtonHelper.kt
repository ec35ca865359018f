/*
 * Drives the toolbar's favorite menu icon from an ImageView that is never placed on screen and
 * that a FavoriteButton updates. updateFavorite binds a title and invalidates the menu, and
 * updateMenuIcon then copies that view's drawable onto the favorite item. onFavoriteClick either
 * shows a sign-up prompt to guests or clicks the hidden view.
 */
package app.title

import account.AccountSession
import analytics.ButtonClickTracker
import android.view.Menu
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.analytics2.CallToSigningEvent
import app.dialog2.DialogLauncher
import app.favorite.FavoriteButton
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title

class FavoriteButtonHelper(private val activity: AppCompatActivity) {
    private val favoriteIcon = ImageView(activity)

    private var favoriteBadge: FavoriteButton? = null

    fun updateFavorite(film: Title?) {
        // A new FavoriteButton is made on each call, and a null film throws here.
        favoriteBadge = FavoriteButton(favoriteIcon).apply { bind(film!!) }
        activity.invalidateOptionsMenu()
    }

    fun onFavoriteClick() {
        if (AccountSession.getInstance().isGuest()) {
            DialogLauncher.showLoginPrompt(activity,
                    activity.getString(R.string.sign_up_tip_title_favorite),
                    activity.getString(R.string.sign_up_tip_description_favorite),
                    null,
                    null,
                    null,
                    null,
                    CallToSigningEvent.CallToSigningButton.DETAIL_SAVE_TITLE,
                    ButtonClickTracker.ButtonAction.add_favorite_to_sign_up)
        } else {
            favoriteIcon.performClick()
            // Invalidating the menu lets updateMenuIcon copy the drawable after the click changes
            // it.
            activity.invalidateOptionsMenu()
        }
    }

    fun updateMenuIcon(menu: Menu) {
        // Leaves the icon unchanged until updateFavorite has run at least once.
        if (favoriteBadge != null) {
            menu.findItem(R.id.favorite)?.icon = favoriteIcon.drawable
        }
    }
}
