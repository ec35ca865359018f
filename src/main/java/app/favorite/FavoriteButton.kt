/*
 * Keeps an ImageView in step with one Title's favorite flag: bind shows the matching icon, and
 * each click flips the flag and icon at once, then sends an add or delete request whose listener
 * confirms the new state on success or restores the old one on error. bind must run before any
 * click, since click handling reads title with !!.
 */
package app.favorite

import android.view.View
import android.widget.ImageView
import analytics.TitleSavedTracker
import api.ApiError
import api.HttpRequest
import api2.FavoriteTitleAddRequest
import api2.FavoriteTitleDeleteRequest
import api2.FavoriteTitleRequest
import app.base.AppIcons
import eventbus.EventBus
import events.FavoritesModifiedEvent
import resource.StringProvider
import app.util.AppUtils
import com.belvodex.kktv.sharelibrary.library.model.Title

class FavoriteButton(viewFavorite: ImageView) : View.OnClickListener {
    private val view: ImageView = viewFavorite
    private var title: Title? = null
    private var request: FavoriteTitleRequest? = null
    private val unfavoriteIcon: Int
        get() = AppIcons.UNFAVORITE_ICON
    private val favoriteIcon: Int
        get() = AppIcons.FAVORITE_ICON

    /**
     * The button stays hidden until bind supplies a title.
     */
    init {
        view.setImageDrawable(StringProvider.instance.getDrawable(unfavoriteIcon))
        view.setOnClickListener(this)
        view.visibility = View.GONE
    }

    private fun markFavorite() {
        view.setImageDrawable(StringProvider.instance.getDrawable(favoriteIcon))
        title!!.isFavorite = true
    }

    private fun markUnfavorite() {
        view.setImageDrawable(StringProvider.instance.getDrawable(unfavoriteIcon))
        title!!.isFavorite = false
    }

    /**
     * Flips the current state and posts FavoritesModifiedEvent on every call, whether or not the
     * request later succeeds.
     */
    private fun toggleFavorite() {
        if (title!!.isFavorite) {
            markUnfavorite()
        } else {
            markFavorite()
        }
        EventBus.sharedInstance.post(FavoritesModifiedEvent())
    }

    fun bind(title: Title) {
        this.title = title
        if (title.isFavorite) {
            markFavorite()
        } else {
            markUnfavorite()
        }
        view.visibility = View.VISIBLE
    }

    /**
     * The branch is chosen from isFavorite before toggleFavorite flips it: a favorite title (true)
     * gets a delete request, its flag becomes false at once, and an error sets it back to true.
     */
    override fun onClick(view: View?) {
        // Passes the previous click's request to AppUtils.release before this click replaces it.
        AppUtils.release(request)
        val savedTracker = TitleSavedTracker(view?.context)
        savedTracker.setTitle(title!!)
        // Passes the state the title is about to enter, because the flag has not flipped yet.
        savedTracker.trackTitleSaved(!title!!.isFavorite)
        if (title!!.isFavorite) {
            request = FavoriteTitleDeleteRequest(title!!.id)
            request!!.setListener(object : HttpRequest.Listener {
                override fun onSuccess() {
                    markUnfavorite()
                    EventBus.sharedInstance.post(RemoveFavoriteEvent(title!!.id))
                }

                override fun onError(error: ApiError) {
                    markFavorite()
                }
            })
        } else {
            request = FavoriteTitleAddRequest(title!!.id)
            request!!.setListener(object : HttpRequest.Listener {
                override fun onSuccess() {
                    markFavorite()
                    EventBus.sharedInstance.post(AddFavoriteEvent())
                }

                override fun onError(error: ApiError) {
                    markUnfavorite()
                }
            })
        }

        // Flipping here, before execute, shows the new state while the request is in flight.
        toggleFavorite()
        request!!.execute()
    }

    class AddFavoriteEvent
    class RemoveFavoriteEvent(private val titleId: String)
}
