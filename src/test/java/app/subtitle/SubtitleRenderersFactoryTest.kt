/*
 * Writes two one-cue VTT files and a DASH manifest that lists them as two text adaptation sets. It
 * then builds a SimpleExoPlayer with SubtitleRenderersFactory, whose callback collects the
 * secondary cues, while the player's own text output collects the primary ones. Once tracks are
 * mapped, selection overrides send the zh group to renderer 2 and the en group to renderer 3. The
 * main looper is pumped until both lists have cues.
 */
package app.subtitle

import android.net.Uri
import android.os.Looper
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubtitleRenderersFactoryTest {

    /** The player's second text renderer (index 3) is the factory's own: its cues reach the factory's output only. */
    @Test
    fun secondSubtitleTrackReachesTheFactoryOutput() {
        // A new temporary directory, so the relative BaseURLs in the manifest resolve to these
        // files.
        val dir = Files.createTempDirectory("subtitles").toFile()
        File(dir, "zh.vtt").writeText("WEBVTT\n\n00:00.000 --> 00:05.000\n你好\n")
        // The italic tags must not reach the cue text: the expected text is plain "Hello".
        File(dir, "en.vtt").writeText("WEBVTT\n\n00:00.000 --> 00:05.000\n<i>Hello</i>\n")
        // A 10 s period with one representation per language; both cues fall inside it.
        File(dir, "a.mpd").writeText(
            """<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" mediaPresentationDuration="PT10S"><Period>
            <AdaptationSet mimeType="text/vtt" lang="zh"><Representation id="zh"><BaseURL>zh.vtt</BaseURL></Representation></AdaptationSet>
            <AdaptationSet mimeType="text/vtt" lang="en"><Representation id="en"><BaseURL>en.vtt</BaseURL></Representation></AdaptationSet>
            </Period></MPD>""")
        val context = RuntimeEnvironment.getApplication()
        val primary = mutableListOf<String>()
        val secondary = mutableListOf<String>()
        val selector = DefaultTrackSelector(AdaptiveTrackSelection.Factory())
        val factory = SubtitleRenderersFactory(context, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER) { cues ->
            secondary += cues.map { it.text.toString() }
        }
        // The factory supplies the player's renderers; its callback receives only the cues of the
        // renderer it creates itself.
        val player = ExoPlayerFactory.newSimpleInstance(context, factory, selector)
        player.addTextOutput { cues -> primary += cues.map { it.text.toString() } }

        // In this prepare(source, resetPosition, resetState) call, both flags start from a clean
        // position and state.
        player.prepare(DashMediaSource.Factory(FileDataSourceFactory()).createMediaSource(Uri.fromFile(File(dir, "a.mpd"))), true, true)
        // Mapped track info is only set once preparation has exposed the tracks.
        idleMainUntil { selector.currentMappedTrackInfo != null }
        val tracks = selector.currentMappedTrackInfo!!
        // SelectionOverride(group, track): renderer 2 takes group 0 (zh), and renderer 3 takes
        // group 1 (en).
        selector.setParameters(selector.buildUponParameters()
            .setSelectionOverride(2, tracks.getTrackGroups(2), SelectionOverride(0, 0))
            .setSelectionOverride(3, tracks.getTrackGroups(3), SelectionOverride(1, 0))
            .build())
        // Waits until each output has received at least one cue.
        idleMainUntil { primary.isNotEmpty() && secondary.isNotEmpty() }

        // The primary output gets only the zh cue and the factory output only the en one, so
        // neither sees the other's track.
        assertEquals(listOf("你好"), primary)
        assertEquals(listOf("Hello"), secondary)
    }

    private fun idleMainUntil(condition: () -> Boolean) {
        // A 5 s cap; on timeout it returns quietly, and the assertions after it report the
        // failure.
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            // Runs whatever the player has posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
