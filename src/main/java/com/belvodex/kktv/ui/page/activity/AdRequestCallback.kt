/*
 * Receives the result of a rewarded-ad request and then always starts playback on the player
 * activity. On a false result it may first attach an in-stream ad tag URL to the player
 * parameters. That happens only when the activity's in-stream ad has a non-empty URL, the account
 * is neither premium nor trial, and this is not an episode preview player.
 */
package com.belvodex.kktv.ui.page.activity

import app.ads.RewardedAdManager
import app.util.PlaybackAdUrlBuilder
import account.AccountSession
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.player.KKTVExoPlayer
import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel

class AdRequestCallback(
    private val activity: NewPlayerActivity,
    private val isEpisodePreviewPlayer: Boolean,
    private val playerParameters: KKTVExoPlayer.PlayerParameters,
    private val playbackInfo: PlayerViewModel.PlaybackInfo
) : RewardedAdManager.ResultCallback {

    override fun onResult(result: Boolean) {
        handleAdRequestResult(result)
    }

    /**
     * A true result skips the ad setup and goes straight to preparePlayback.
     */
    private fun handleAdRequestResult(validAdInfo: Boolean) {
        if (!validAdInfo) {
            val inStreamAd = activity.inStreamAd
            val adUrl = inStreamAd?.url
            if (!adUrl.isNullOrEmpty()) if (!AccountSession.getInstance().isPremiumOrTrial() && !isEpisodePreviewPlayer) {
                val analytics2 = activity.analytics
                if (analytics2 != null) {
                    // If analytics exists, a missing ad source is recorded as an empty string.
                    val source = inStreamAd?.source ?: ""
                    analytics2.adSource = source
                }
                val appId = activity.getString(R.string.app_id)
                val pairHost = activity.getString(R.string.pair_host)
                // The tag URL is built from the playback info, the ad URL and source, and the app
                // id and pair host string resources.
                val adTagUrl = PlaybackAdUrlBuilder.buildAdUrl(
                    playbackInfo, inStreamAd!!.url,
                    inStreamAd.source, appId, pairHost
                )
                playerParameters.adTagUri = adTagUrl
            }
        }
        (activity.player as KKTVExoPlayer).preparePlayback()
    }
}
