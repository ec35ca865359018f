package app.holder

import app.holder.TitleAdapter.Item
import resource.StringProvider
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title

class ExtrasAdapter(title: Title) : TitleAdapter(title) {

    init {
        update()
    }

    fun update() {
        val newItems = ArrayList<Item>()
        // Title Trailers
        if (title.extra != null && title.extra.id.isNotEmpty() && title.isValid) {
            newItems.add(Item(
                type = Item.ViewType.SECTION_HEADER,
                value = StringProvider.getInstance().getString(R.string.extra_group)
            ))
            // TitleAdapter casts a TRAILER value to Title when binding, so the extra placed here
            // must be a Title.
            newItems.add(Item(
                type = Item.ViewType.TRAILER,
                value = title.extra
            ))
        }

        // Related OST
        if (title.ost.url.isNotEmpty()) {
            newItems.add(Item(
                type = Item.ViewType.SECTION_HEADER,
                value = StringProvider.getInstance().getString(R.string.related_ost)
            ))
            newItems.add(Item(
                type = Item.ViewType.RELATED_OST,
                value = title.ost
            ))
        }

        // Related Titles
        if (title.relatedTitles.isNotEmpty()) {
            newItems.add(Item(
                type = Item.ViewType.SECTION_HEADER,
                value = StringProvider.getInstance().getString(R.string.related_title)
            ))
            // The whole title is passed rather than the related list, because the related-titles
            // holder is bound with a Title.
            newItems.add(Item(
                type = Item.ViewType.TITLE_COVER_GROUP,
                value = title
            ))
        }

        // Add copy right
        if (title.copyRight.isNotEmpty()) {
            newItems.add(Item(
                type = Item.ViewType.COPY_RIGHT,
                value = title.copyRight
            ))
        }

        setItems(newItems)
    }

}
