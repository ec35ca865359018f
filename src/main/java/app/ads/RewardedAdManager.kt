/*
 * Loads and shows one rewarded video ad at a time through the Google Mobile Ads SDK for users who
 * are neither premium nor on trial, and reports each stage to a video tracker. loadRewardedAd
 * fills the single cached ad and showRewardedAd consumes it, with both sharing that cache and a
 * reward flag. A load has to succeed before a show can play anything. After the ad is dismissed or
 * fails to show, the cache is cleared so the next load fetches a new one.
 */
package app.ads

import account.AccountSession
import analytics.AdVideoTracker
import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title

class RewardedAdManager private constructor() {
    companion object {
        val instance = RewardedAdManager()
    }

    private var adUnitId = "ca-app-pub-0000000000000000/0000000000"
    private var rewardedAd: RewardedAd? = null
    /**
     * Set by the reward listener while the ad plays and read on dismissal to choose the outcome;
     * reset on every load and after dismissal.
     */
    private var rewardEarned = false
    private val tracker = AdVideoTracker()
    private val adType = AdVideoTracker.AdPosition.REWARDED.value

    interface ResultCallback {
        fun onResult(earned: Boolean)
    }

    /**
     * Tags later tracker events with the title and episode being watched.
     */
    fun trackEpisode(title: Title, episode: Episode?) {
        tracker.setTitleAndEpisode(title, episode)
    }

    fun loadRewardedAd(activity: Activity, callback: ((Boolean) -> Unit)?) {
        // Skips loading for premium or trial users and when an ad is already cached, answering
        // false to the callback in both cases.
        if (!AccountSession.sharedInstance.isPremiumOrTrial() && rewardedAd == null) {
            val adRequest = AdRequest.Builder().build()

            tracker.trackRequestSent(adType, adUnitId)
            RewardedAd.load(activity, adUnitId, adRequest, object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewardedAd = null
                    rewardEarned = false
                    callback?.invoke(false)
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    rewardEarned = false
                    tracker.trackRequestResponse(adType)
                    callback?.invoke(true)
                }
            })
        } else {
            callback?.invoke(false)
        }
    }

    fun showRewardedAd(activity: Activity, onResult: ResultCallback) {
        if (!AccountSession.sharedInstance.isPremiumOrTrial()) {
            if (rewardedAd != null) {
                // Installed before show so that every full-screen event of this ad reaches the
                // tracker and the caller.
                rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdClicked() {
                        super.onAdClicked()
                        tracker.trackStopped(adType, AdVideoTracker.RewardedAdOutcome.CLICKED.value,
                                bundle = rewardedAd?.adMetadata)
                    }

                    override fun onAdDismissedFullScreenContent() {
                        // The outcome is ENDED if the reward listener fired before dismissal,
                        // otherwise CLOSED.
                        tracker.trackStopped(adType,
                                if (rewardEarned) AdVideoTracker.RewardedAdOutcome.ENDED.value else AdVideoTracker.RewardedAdOutcome.CLOSED.value,
                                bundle = rewardedAd?.adMetadata)
                        // The result is reported before the flag is cleared; clearing it first
                        // would always report false.
                        onResult.onResult(rewardEarned)
                        rewardEarned = false
                        rewardedAd = null
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        onResult.onResult(false)
                        tracker.trackStopped(adType, AdVideoTracker.RewardedAdOutcome.FAILED.value,
                                bundle = rewardedAd?.adMetadata)
                        // An ad that failed to show is spent too, so the next loadRewardedAd
                        // requests a new one.
                        rewardedAd = null
                    }

                    override fun onAdImpression() {
                        super.onAdImpression()
                        tracker.trackStarted(adType, bundle = rewardedAd?.adMetadata)
                    }
                }
                // The reward listener only sets the flag, and the caller learns the result when
                // the ad is dismissed.
                rewardedAd?.show(activity) {
                    rewardEarned = true
                }
            } else {
                // No ad has been loaded, so no reward is granted.
                onResult.onResult(false)
            }
        } else {
            // Premium or trial users get the reward without watching an ad.
            onResult.onResult(true)
        }
    }
}
