/*
 * Keeps each episode's download status in a map that PersistentStore persists under this class's
 * simple name. init loads the map and drops any empty-string key. Every mutation writes the whole
 * map back through save, and an unknown episode reads as IDLE.
 */
package com.belvodex.kktv.library.offline.logic

import android.content.Context
import com.google.gson.reflect.TypeToken
import storage.PersistentStore
import java.lang.reflect.Type

class LicenseStatusManager(context: Context) : PersistentStore<LinkedHashMap<String, LicenseStatusManager.DownloadStatus>>(context,
    LicenseStatusManager::class.java.simpleName) {

    /**
     * LinkedHashMap keeps insertion order. The empty map is replaced by the stored one in init.
     */
    private var statuses = LinkedHashMap<String, DownloadStatus>()

    enum class DownloadStatus {
        IDLE,
        START,
        UPDATE,
        CANCELLED,
        COMPLETE
    }

    override fun getType(): Type {
        // Supplies the full generic type, so the stored map's key and value types survive erasure
        // when it is read back.
        return object : TypeToken<java.util.LinkedHashMap<String, DownloadStatus>>() {
        }.type
    }

    override fun init() {
        statuses = load()

        // updateStatus rejects empty ids, but addEpisodes does not. This cleanup removes such an
        // entry and persists the result at once.
        if (statuses.containsKey("")) {
            statuses.remove("")
            save(statuses)
        }
    }

    override fun createDefault(): LinkedHashMap<String, DownloadStatus> {
        return LinkedHashMap()
    }

    /**
     * Ids already present are reset to IDLE, and duplicate ids in the list collapse into one
     * entry.
     */
    fun addEpisodes(selectEpisodeIDs: ArrayList<String>) {
        for (id in selectEpisodeIDs) {
            statuses[id] = DownloadStatus.IDLE
        }
        save(statuses)
    }

    @Synchronized
    fun removeEpisodes(selectEpisodeIDs: ArrayList<String>) {
        for (id in selectEpisodeIDs) {
            statuses.remove(id)
        }

        save(statuses)
    }

    /**
     * Missing ids report IDLE, the same as episodes that were added but not started.
     */
    fun getStatus(episodeID: String): DownloadStatus {
        return if (statuses.containsKey(episodeID))
            statuses[episodeID]!!
        else
            DownloadStatus.IDLE
    }

    @Synchronized
    fun updateStatus(episodeID: String, status: DownloadStatus) {
        if (episodeID.isEmpty()) {
            return
        }
        statuses[episodeID] = status
        save(statuses)
    }

}
