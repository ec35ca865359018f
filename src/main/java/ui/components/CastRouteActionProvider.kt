/*
 * Supplies the media route button, substituting CastRouteButton and giving it the cast activity it
 * needs to track taps and gate casting.
 */
package ui.components

import android.content.Context
import androidx.mediarouter.app.MediaRouteActionProvider
import androidx.mediarouter.app.MediaRouteButton
import com.belvodex.kktv.ui.page.activity.CastActivity

class CastRouteActionProvider(context: Context, private val castActivityBase: CastActivity) : MediaRouteActionProvider(context) {
    override fun onCreateMediaRouteButton(): MediaRouteButton {
        return CastRouteButton(context).apply {
            activity = castActivityBase
        }
    }
}
