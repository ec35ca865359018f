/*
 * Shows one soundtrack entry. bind(ost) loads its thumbnail, fills in the name and artist text and
 * makes the whole layout open the soundtrack URL. The no-argument bind runs when TitleAdapter
 * recycles the holder and clears the thumbnail load, so a reused row does not show an earlier
 * image.
 */
package app.holder

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.action.UrlAction
import app.analytics2.PartnerEvent
import app.image.ImageLoader
import app.ui.BaseViewHolder
import app.ui3.ImageSizeHelper
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.OST

class OstViewHolder(itemView: View) : BaseViewHolder(itemView) {

    private val layout: View = itemView.findViewById(R.id.layout_ost)
    private val thumbnail: ImageView = itemView.findViewById(R.id.image_ost_thumbnail)

    override fun bind() {
        ImageLoader.getInstance().clear(thumbnail)
    }

    /**
     * The same loading drawable is passed for both drawable arguments. The callback sets the
     * loaded image on success and sets null when the load is cleared.
     */
    fun bind(ost: OST) {
        // Thumbnail
        ImageLoader.getInstance().load(
            thumbnail.context.applicationContext,
            ImageSizeHelper.getInstance().getDefaultImageUrl(ost.image),
            R.drawable.img_loading_title,
            R.drawable.img_loading_title,
            object : ImageLoader.ImageLoadCallback<Drawable> {
                override fun onSuccess(value: Drawable) {
                    thumbnail.setImageDrawable(value)
                }

                override fun onCleared() {
                    thumbnail.setImageDrawable(null)
                }
            }
        )
        // Name
        val textName = layout.findViewById<TextView>(R.id.text_ost_name)
        // The name and artist views are looked up on every bind, unlike the thumbnail, which is
        // cached in a field.
        textName.text = ost.name

        // Artist Name
        val textArtist = layout.findViewById<TextView>(R.id.text_ost_artist)
        textArtist.text = ost.artistName

        // Click listener
        layout.setOnClickListener { v -> playOst(ost, v) }
    }

    /**
     * The partner event is tracked before the URL is launched, and both use ost.url.
     */
    private fun playOst(ost: OST, v: View) {
        PartnerEvent().trackPartnerLink(PartnerEvent.Partner.BRIVALOR, ost.url, "", "")
        // Open the OST url
        UrlAction().setUrl(ost.url).launch(v.context)
    }
}
