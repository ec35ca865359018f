/*
 * Wraps the title page's TabLayout. init sets the tab mode and colours once. bindTabs rebuilds the
 * tabs for a title and attaches the caller's listener, and bind, run when TitleAdapter recycles
 * the holder, removes the listeners. Each tab is tagged with a TabType, because the episode and
 * related tabs may be missing, which makes tab positions differ between titles.
 */
package app.holder

import android.view.View
import androidx.core.content.res.ResourcesCompat
import app.extensions.hasExtraEpisodes
import app.extensions.hasSerials
import app.ui.BaseViewHolder
import app.util.AppUtils
import com.google.android.material.tabs.TabLayout
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title

class TabViewHolder(itemView: View) : BaseViewHolder(itemView) {

    /**
     * The item view itself must be a TabLayout, or this cast fails when the holder is created.
     */
    private val tabLayout = itemView as TabLayout

    init {
        val context = itemView.getContext()
        val readBoolean = AppUtils.readBooleanResource(context)
        // A true resource gives scrollable tabs; false gives fixed tabs that fill the width.
        if (readBoolean) {
            tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        } else if (!readBoolean) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED)
            tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        }
        // Unselected tabs use gray_cc and the selected tab uses white.
        tabLayout.setTabTextColors(ResourcesCompat.getColor(itemView.resources, R.color.gray_cc, null), ResourcesCompat.getColor(itemView.resources, R.color.white, null))
    }

    override fun bind() {
        tabLayout.clearOnTabSelectedListeners()
    }

    fun bindTabs(curTab: TabType, title: Title, listener: TabLayout.OnTabSelectedListener) {
        val valid = title.isValid
        val relatedTitles = title.relatedTitles
        val ostEmpty = relatedTitles.isEmpty()
        // ostEmpty holds whether relatedTitles is empty. The related tab shows when there are
        // related titles or extra episodes; otherwise only a non-empty soundtrack URL enables it.
        // With no related titles, no extra episodes and an empty URL, the tab is hidden.
        val relatedExist = if (ostEmpty && ! title.hasExtraEpisodes()) title.ost.url.isNotEmpty() else true

        // Old tabs are removed first, so a rebound holder does not collect duplicate tabs.
        tabLayout.removeAllTabs()
        if (valid) {
            if (title.hasSerials()) {
                // 集數表
                val tabEpisode: TabLayout.Tab = tabLayout.newTab().setText(R.string.title_episode_list)
                // The tab is added as selected only when it matches curTab.
                tabLayout.addTab(tabEpisode.setTag(TabType.EPISODE_LIST), curTab == TabType.EPISODE_LIST)
            }
            // 簡介
            val tabMetadata = tabLayout.newTab().setText(R.string.title_introduction)
            tabLayout.addTab(tabMetadata.setTag(TabType.METADATA), curTab == TabType.METADATA)

            if (relatedExist) {
                // 相關
                val tabExtra = tabLayout.newTab().setText(R.string.related_media)
                tabLayout.addTab(tabExtra.setTag(TabType.RELATED), curTab == TabType.RELATED)
            }
        } else {
            // Invalid title: only introduction and related tabs, none preselected
            val tabMetadata = tabLayout.newTab().setText(R.string.title_introduction)
            // TabLayout's one-argument addTab selects the first tab added to an empty layout, so
            // the introduction tab ends up selected here.
            tabLayout.addTab(tabMetadata.setTag(TabType.METADATA))

            if (relatedExist) {
                // 相關
                val tabExtra = tabLayout.newTab().setText(R.string.related_media)
                tabLayout.addTab(tabExtra.setTag(TabType.RELATED))
            }
        }
        // The listener is attached after the tabs, so the selections made while adding them do not
        // reach it. bindTabs does not remove an earlier listener itself; that is left to bind.
        tabLayout.addOnTabSelectedListener(listener)
    }

    enum class TabType {
        EPISODE_LIST,
        METADATA,
        RELATED
    }

}
