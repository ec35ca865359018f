/*
 * Checks RemoteConfig's random pick among in-stream ads. config() builds a RemoteConfig from a
 * JSON array of entries, and the test picks from it with and without the multiple-VAST filter. The
 * three entries have weights 90, 9 and 1, and only the last carries a mid-roll URL and an
 * interval.
 */
package com.belvodex.kktv.sharelibrary.library.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class InStreamAdPickTest {
    private fun config(vararg ads: String) = RemoteConfig().apply {
        updateAdRemoteConfig(JSONObject("""{"in_stream_ads": [${ads.joinToString(",")}]}"""))
    }

    private val vmap = """{"weight": 90, "url": "https://ads.example/vmap", "source": "ima", "format": "vmap"}"""
    private val preRollOnly = """{"weight": 9, "url": "https://ads.example/pre", "source": "ima", "format": "vast"}"""
    private val multipleVast = """{"weight": 1, "url": "https://ads.example/pre", "source": "ima",
        "format": "vast", "mid-roll_url": "https://ads.example/mid", "interval": 600}"""

    @Test
    fun liveContentOnlyGetsMultipleVastAds() {
        // With a weight of 1 in 100, the multiple-VAST entry would rarely win an unfiltered pick,
        // so 20 filtered picks that all return it show the filter removes the other entries.
        val remoteConfig = config(vmap, preRollOnly, multipleVast)
        repeat(20) {
            assertEquals("https://ads.example/mid", remoteConfig.getRandomInStreamAd(multipleVastOnly = true)!!.midRollUrl)
        }
        // When no entry qualifies, the filtered pick returns null.
        assertNull(config(vmap, preRollOnly).getRandomInStreamAd(multipleVastOnly = true))
        // With a single entry, the unfiltered pick always returns it.
        assertEquals("https://ads.example/vmap", config(vmap).getRandomInStreamAd()!!.url)
    }
}
