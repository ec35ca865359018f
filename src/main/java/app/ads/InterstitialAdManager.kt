package app.ads

import account.AccountSession
import analytics.AdEventTracker
import android.app.Activity
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.belvodex.kktv.sharelibrary.library.model.RemoteConfig

/**
 * Impression counts live in the shared AdCounter, so every instance advances the same count.
 */
internal class InterstitialAdManager(private val context: Activity, private val frequencyLimit: Int) {

    private var interstitialAd: AdManagerInterstitialAd? = null
    private lateinit var tracker: AdEventTracker
    private var paused = false
    private var counter = AdCounter.instance

    /**
     * Keeps the count cycling from 1 to frequencyLimit; with a limit of 3 it runs 1,2,3,1,2,3.
     * With a limit of 0 it is reset once and then grows without bound.
     */
    private fun countImpression() {
        // Start counting again once the frequency limit has been reached
        if (counter.count == frequencyLimit) {
            counter.reset()
        }
        counter.increment()
    }

    private fun loadAd(adUnitId: String) {
        val adRequest = AdManagerAdRequest.Builder().build()
        AdManagerInterstitialAd.load(context, adUnitId, adRequest, object : AdManagerInterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: AdManagerInterstitialAd) {
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdImpression() {
                        tracker.trackAdImpression(AdEventTracker.AdType.GOOGLE)
                    }
                }
                interstitialAd = ad
                // Shows as soon as loading finishes; if paused, the ad is kept but not shown.
                showAd()
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                interstitialAd = null
            }
        })
    }

    private fun showAd() {
        if (!paused && !AccountSession.sharedInstance.isPremiumOrTrial()) {
            interstitialAd?.show(context)
        }
    }

    /**
     * True on the first impression of each cycle; a limit of 0 turns showing off.
     */
    fun shouldShow(): Boolean {
        return counter.count == 1 && frequencyLimit != 0
    }

    fun recordImpression() {
        countImpression()
    }

    fun preload() {
        // Skips loading while an ad is held. The tracker is assigned before loading so the
        // impression callback can use it.
        if (interstitialAd == null && !AccountSession.sharedInstance.isPremiumOrTrial()) {
            val adUnitId = RemoteConfig.getInstance().titleInterstitialTag

            tracker = AdEventTracker().apply { withAdId(adUnitId) }
            loadAd(adUnitId)
        }
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }
}
