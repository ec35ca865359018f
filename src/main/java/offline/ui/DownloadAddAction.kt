/*
 * Records the selected episode for analytics, asks the offline manager to download it for the
 * title, and posts ADD on the event bus.
 */
package offline.ui

import app.analytics2.DownloadEvent
import com.belvodex.kktv.App
import com.belvodex.kktv.sharelibrary.library.model.Title
import eventbus.EventBus

class DownloadAddAction {

    enum class DownloadActionType {
        ADD,
    }

    fun addEpisodeToDownloads(selectEpisodeID: String, title: Title?) {
        DownloadEvent().trackDownloadSelected(title, arrayListOf(selectEpisodeID))
        App.offline.requestDownload(selectEpisodeID, title)
        EventBus.getInstance().post(DownloadActionType.ADD)
    }

}
