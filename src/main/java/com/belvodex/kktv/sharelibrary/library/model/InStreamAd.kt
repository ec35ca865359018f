package com.belvodex.kktv.sharelibrary.library.model

/**
 * One entry of the remote config "in_stream_ads": where the player asks for its video ads.
 * weight is the share in RemoteConfig.getRandomInStreamAd's weighted pick.
 */
class InStreamAd(
    val source: String,
    val url: String,
    val weight: Int,
    val format: String,
    val midRollUrl: String,
    val interval: Int
) {
    /**
     * A VAST ad with a mid-roll tag is asked for again and again (every interval seconds), unlike a
     * VMAP that schedules its breaks over a known length: only such ads serve a live stream.
     */
    fun isMultipleVast(): Boolean = format.equals("vast", ignoreCase = true) && midRollUrl.isNotEmpty()
}
