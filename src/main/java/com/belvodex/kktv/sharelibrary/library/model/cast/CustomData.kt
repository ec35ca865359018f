/*
 * Plain mutable holder of cast session values; currentTime starts at -1 and castData stays null
 * until assigned.
 */
package com.belvodex.kktv.sharelibrary.library.model.cast

class CustomData {
    var isAutoPlayNextEpisode: Boolean = false
    var accessToken: String = ""
    var userRole: String = ""
    var userId: String = ""
    var currentTime: Int = -1
    var currentSubtitle: String = ""
    var castData: CastData? = null
    var episode: CastEpisode = CastEpisode()
}
