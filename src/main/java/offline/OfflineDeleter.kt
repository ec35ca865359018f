package offline

import android.view.MenuItem
import app.ui.SelectHelper
import com.belvodex.kktv.App

/**
 * Deletes offline episodes from the list's edit mode.
 */
class OfflineDeleter {

    fun deleteEpisodes(ids: ArrayList<String>) {
        App.offline.deleteEpisodes(ids)
    }

    /**
     * The delete item acts only while something is selected.
     */
    fun updateMenuItem(item: MenuItem, selection: SelectHelper.Listener?) {
        item.isEnabled = (selection?.selectCount ?: 0) > 0
    }
}
