/*
 * Parses a two-season title from v3 title JSON and asks EpisodeLocator for the position of an
 * episode within it. The first test finds an episode in the second season and checks the located
 * season's episode list. It also checks that the offset of the last played episode is carried
 * over. The second test covers an episode that is in no season, a last played episode that matches
 * no listed episode, and a null title and episode.
 */
package app.media

import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EpisodeLocatorTest {
    // A v3/titles/{id} "data" object: two seasons, the last played episode in the second one.
    private fun titleJson(lastPlayedId: String) = JSONObject(
        """
        {"id": "t1", "title": "Drama", "title_type": "series", "status": "license_valid",
         "series": [
           {"id": "t1-s1", "title": "Season 1", "episodes": [
             {"id": "t1-s1-e1", "title": "Ep 1", "duration": 1500},
             {"id": "t1-s1-e2", "title": "Ep 2", "duration": 1500}]},
           {"id": "t1-s2", "title": "Season 2", "episodes": [
             {"id": "t1-s2-e1", "title": "Ep 1", "duration": 1500},
             {"id": "t1-s2-e2", "title": "Ep 2", "duration": 1500},
             {"id": "t1-s2-e3", "title": "Ep 3", "duration": 1500}]}],
         "last_played_episode": {"id": "$lastPlayedId", "title": "Ep",
           "last_played": {"last_played_offset": 90, "is_complete": false, "updated_at": 1700000000}}}
        """
    )

    @Test
    fun findsSerialAndEpisodeIndicesOfAnEpisodeOfAParsedTitle() {
        // The last played episode here is the third episode of the second season.
        val title = Title(titleJson("t1-s2-e3"))
        val episode = Episode().apply { id = "t1-s2-e2" }

        val locator = EpisodeLocator(title, episode)

        assertTrue(locator.isFound)
        // Both indices are zero-based: serial 1 is the second season, and episode 1 is "t1-s2-e2".
        assertEquals(1, locator.serialIndex())
        assertEquals(1, locator.episodeIndex())
        assertEquals("Season 2", title.serials[locator.seriesIndex()].name)
        // The episodes of the located season: three in Season 2.
        assertEquals(3, locator.episodes.size)
        // The title put its last played episode (with its offset) in place of the listed one.
        val lastPlayed = EpisodeLocator(title, title.lastPlayed)
        // A last_played_offset of 90 comes back as 90_000, so the offset is scaled by 1000 when
        // the title is parsed.
        assertEquals(90_000L, title.serials[lastPlayed.serialIndex].episodes[lastPlayed.episodeIndex].offset)
    }

    @Test
    fun reportsNotFoundForAnUnknownEpisode() {
        // A last played episode that is in no season must not break the parse.
        val title = Title(titleJson("t1-gone"))
        // The id of an unmatched last played episode is kept.
        assertEquals("t1-gone", title.lastPlayed.id)

        val locator = EpisodeLocator(title, Episode().apply { id = "t9-s1-e1" })

        assertFalse(locator.isFound)
        assertFalse(locator.hasSerial())
        // -1 marks every index of an episode that was not found.
        assertEquals(-1, locator.serialIndex)
        assertEquals(-1, locator.episodeIndex)
        assertEquals(-1, locator.season)
        // A null title and episode give "not found" rather than an exception.
        assertFalse(EpisodeLocator(null, null).isFound)
    }
}
