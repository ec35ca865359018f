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
     * A multiple-VAST ad asks for a VAST mid-roll (midRollUrl) every interval seconds, so it also
     * serves live streams, which have no fixed length to place ad breaks in.
     */
    fun isMultipleVast(): Boolean = format == FORMAT_MULTIPLE_VAST

    companion object {
        const val FORMAT_MULTIPLE_VAST = "multiple_vast"
    }
}
