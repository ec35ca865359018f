package app.holder

import app.analytics2.CollectionViewedEvent.CollectionType
import app.holder.TitleAdapter.Item
import resource.StringProvider
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title

class MetadataAdapter(title: Title) : TitleAdapter(title) {

    init {
        update()
    }

    fun update() {
        val newItems = ArrayList<Item>()
        // The summary has no header row of its own. When present it is always the first row.
        if (title.summary.isNotEmpty()) {
            // 簡介
            newItems.add(Item(
                type = Item.ViewType.PARAGRAPH,
                value = title.summary
            ))
        }

        if (title.casts.isNotEmpty()) {
            // 演員
            newItems.add(Item(
                type = Item.ViewType.SECTION_HEADER,
                value = StringProvider.getInstance().getString(R.string.key_cast)
            ))
            // credit tells the collection holder which kind of list it shows. All other rows leave
            // it null.
            newItems.add(Item(
                type = Item.ViewType.META_COLLECTION,
                value = title.casts,
                credit = CollectionType.CAST
            ))
        }

        if (title.directors.isNotEmpty()) {
            // 導演
            newItems.add(Item(
                type = Item.ViewType.SECTION_HEADER,
                value = StringProvider.getInstance().getString(R.string.key_director)
            ))
            newItems.add(Item(
                type = Item.ViewType.META_COLLECTION,
                value = title.directors,
                credit = CollectionType.DIRECTOR
            ))
        }

        if (title.writers.isNotEmpty()) {
            // 編劇
            newItems.add(Item(
                type = Item.ViewType.SECTION_HEADER,
                value = StringProvider.getInstance().getString(R.string.key_writer)
            ))
            newItems.add(Item(
                type = Item.ViewType.META_COLLECTION,
                value = title.writers,
                credit = CollectionType.WRITER
            ))
        }

        if (title.themes.isNotEmpty()) {
            // 主題
            newItems.add(Item(
                type = Item.ViewType.SECTION_HEADER,
                value = StringProvider.getInstance().getString(R.string.key_theme)
            ))
            newItems.add(Item(
                type = Item.ViewType.META_COLLECTION,
                value = title.themes,
                credit = CollectionType.THEME
            ))
        }

        if (title.tags.isNotEmpty()) {
            // 標籤
            newItems.add(Item(
                type = Item.ViewType.SECTION_HEADER,
                value = StringProvider.getInstance().getString(R.string.key_tag)
            ))
            newItems.add(Item(
                type = Item.ViewType.META_COLLECTION,
                value = title.tags,
                credit = CollectionType.TAG
            ))
        }

        // Add copy right
        if (title.copyRight.isNotEmpty()) {
            newItems.add(Item(
                type = Item.ViewType.COPY_RIGHT,
                value = title.copyRight
            ))
        }

        // setItems matches rows by type only. So when cast is absent and directors take its place,
        // the header and collection rows at those positions can be reported as changed rather than
        // removed and inserted.
        setItems(newItems)
    }

}
