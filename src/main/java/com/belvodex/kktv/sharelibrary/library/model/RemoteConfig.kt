/*
 * Keeps one shared, mutable set of remotely supplied settings, reached through getInstance:
 * in-stream ads with weights, the title interstitial weight and tag, and vendor events with their
 * hash. Each update method clears and refills its own part from a JSON object, so a later call
 * replaces rather than merges. getRandomInStreamAd then reads the ad list filled by
 * updateAdRemoteConfig. It returns null while that list is empty or the eligible weights sum to
 * zero.
 */
package com.belvodex.kktv.sharelibrary.library.model

import androidx.annotation.IntRange
import com.google.gson.Gson
import com.belvodex.kktv.sharelibrary.library.model.redeem.VendorEvent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RemoteConfig {
    /**
     * The range annotation is only a lint hint; values read from JSON are stored unchanged.
     */
    @IntRange(from = 0, to = 100)
    var titleInterstitialWeight: Int = 0
    private val inStreamAds: MutableList<InStreamAd> = ArrayList()

    var eventsHash: String = ""
    var vendorEvents: MutableList<VendorEvent> = ArrayList()
    var titleInterstitialTag : String = ""

    companion object {
        private var instance: RemoteConfig? = null

        fun getInstance(): RemoteConfig {
            if (instance == null) instance = RemoteConfig()
            return instance!!
        }
    }

    @Throws(JSONException::class)
    private fun flatJSONArray(array: JSONArray, callback: (String) -> Unit) {
        val length: Int = array.length()
        for (i in 0 until length) {
            callback(array.get(i).toString())
        }
    }

    // Picks one ad at random, weighted by each ad's weight.
    fun getRandomInStreamAd(multipleVastOnly: Boolean = false): InStreamAd? {
        if (inStreamAds.isEmpty()) return null
        val availableList: MutableList<InStreamAd> = ArrayList()
        // Sums the weights of the eligible ads only and collects them in their original order.
        val totalWeight = inStreamAds.fold(0) { total, ad ->
            if (ad.isMultipleVast() || !multipleVastOnly) {
                availableList.add(ad)
                total + ad.weight
            } else {
                total
            }
        }
        if (availableList.isEmpty() || totalWeight == 0) return null
        // Example: weights 3 and 7 give a total of 10; a draw of 1 to 3 returns the first ad, and
        // 4 to 10 returns the second.
        val random = (1..totalWeight).random()
        var weightSum = 0
        availableList.forEach {
            weightSum += it.weight
            if (weightSum >= random) {
                return it
            }
        }
        return null
    }

    fun updateAdRemoteConfig(dataObject: JSONObject) {
        // Cleared first, so a reply without in_stream_ads leaves no ads and getRandomInStreamAd
        // returns null.
        inStreamAds.clear()
        val adArray: JSONArray? = dataObject.optJSONArray("in_stream_ads")
        adArray?.let {
            val length: Int = it.length()
            for (i in 0 until length) {
                val adObject = it.getJSONObject(i)
                // A missing weight is 0, so that ad can never be drawn.
                val weight: Int = adObject.optInt("weight")
                val url: String = adObject.optString("url")
                val source: String = adObject.optString("source")
                val format: String = adObject.optString("format")
                val midRollUrl: String = adObject.optString("mid-roll_url")
                val interval: Int = adObject.optInt("interval")
                inStreamAds.add(
                    InStreamAd(
                        source,
                        url,
                        weight,
                        format,
                        midRollUrl,
                        interval
                    )
                )
            }
        }
        // Defaults to 5 when the key is absent.
        titleInterstitialWeight = dataObject.optInt("title_interstitial_weight", 5)
        titleInterstitialTag = dataObject.optString("title_interstitial_tag", "/NETWORK_CODE/mobile_interstitials_exit_player")
    }

    fun updateVendorEventRemoteConfig(dataObject: JSONObject) {
        eventsHash = dataObject.optString("events_hash", "")
        vendorEvents.clear()
        val adArray: JSONArray? = dataObject.optJSONArray("events")
        adArray?.let {
            val length: Int = it.length()
            for (i in 0 until length) {
                // Each element is re-serialized to a string and mapped by Gson onto VendorEvent.
                val redeemEvent: VendorEvent = Gson().fromJson(it.get(i).toString(), VendorEvent::class.java)
                vendorEvents.add(redeemEvent)
            }
        }
    }
}
