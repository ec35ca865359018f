/*
 * Builds by hand the views that LearningPanel works on, fills it with the subtitle cues that
 * PlayerViewModel fetched from the local server, and checks which row is highlighted. The panel
 * reads the playback position through its listener's currentPosition, which returns the test's
 * position field. Tests therefore set position before they open the panel or advance a cue.
 * highlighted forces a measure and layout pass so the RecyclerView binds its rows, then picks the
 * one row whose main text is fully opaque. setUp signs in and waits for the premium role before
 * any test runs.
 */
package app.learning

import account.AccountSession
import analytics.ContextTracker
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.playback.PlaybackRequestFactory
import app.util.DeviceIdProvider
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.User
import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel
import com.belvodex.kktv.ui.page.activity.ListsHost
import com.facebook.FacebookSdk
import com.google.android.exoplayer2.text.webvtt.WebvttCue
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import repository.DefaultRepository
import repository.RelatedTitleRepository

/** The learning panel lists both languages' cues side by side and follows the playback position. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LearningPanelTest {
    private lateinit var server: LocalServer
    /**
     * The playback position in milliseconds, returned by the listener's currentPosition.
     */
    private var position = 0

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(RuntimeEnvironment.getApplication())
        // the host's part for the analytics the panel reports to (AppBase starts the SDK)
        FacebookSdk.setApplicationId("0")
        FacebookSdk.setClientToken("0")
        // The application id and client token are set before sdkInitialize, which is the order the
        // SDK expects.
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication())
        ListsHost.signIn("0911000001")
        // The role arrives asynchronously after signIn, so the test waits for it before fetching
        // playback data.
        ListsHost.waitFor("premium") { AccountSession.sharedInstance.user?.role == User.Role.PREMIUM }
    }

    @After
    fun tearDown() = server.stop()

    /** The views of the player layout the panel works on. */
    private fun panel(activity: Activity): Pair<LearningPanel, RecyclerView> {
        val learning = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        learning.addView(TextView(activity).apply { id = R.id.learning_text_hint; visibility = View.GONE })
        learning.addView(FrameLayout(activity).apply { id = R.id.layout_learning_switch; addView(TextView(activity).apply { id = R.id.learning_switch }) })
        // Plain views carrying the button ids; they only need to exist under those ids.
        for (button in listOf(R.id.btn_repeat, R.id.btn_report, R.id.btn_close)) learning.addView(ImageView(activity).apply { id = button })
        // no change animations: each row is bound once
        val list = RecyclerView(activity).apply { id = R.id.learning_recycler_view; itemAnimator = null }
        // A fixed 600 × 1600 size, the same size highlighted measures the list at.
        learning.addView(list, ViewGroup.LayoutParams(600, 1600))
        // The icon is wrapped in a frame; the tests click that frame (the icon's parent), not the
        // icon itself.
        val trigger = FrameLayout(activity).apply { addView(ImageView(activity).apply { id = R.id.icon_open_learning }) }
        val player = FrameLayout(activity)
        activity.setContentView(ConstraintLayout(activity).apply {
            addView(player, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(learning); addView(trigger)
        })
        // The two extra slots get bare Views; the ContextTracker is built on the same activity.
        val panel = LearningPanel(trigger, learning, player, View(activity), View(activity), ContextTracker(activity))
        // Only currentPosition feeds the panel data; every other callback is a no-op.
        panel.setListener(object : LearningPanel.PanelListener {
            override val currentPosition: Int get() = position
            override fun onStart() {}
            override fun onOpen() {}
            override fun onDismiss() {}
            override fun onReport() {}
            override fun onRepeatToggled(on: Boolean) {}
            override fun onRepeatSectionSeek(seconds: Int) {}
            override fun onLanguagesChanged(primary: String, secondary: String) {}
            override fun onLanguagesPersist(primary: String, secondary: String) {}
        })
        return panel to list
    }

    /** The cues of the episode's two subtitle languages, fetched as the player fetches them. */
    private fun serverCues(): HashMap<String, List<WebvttCue>> {
        val viewModel = PlayerViewModel(RelatedTitleRepository(), PlaybackRequestFactory(), DefaultRepository(), false)
        // The "!!" throws if the provider has no instance.
        viewModel.requestPlayback(Title().apply { id = "t-series" }, Episode().apply { id = "e-s1-2" }, DeviceIdProvider.getInstance()!!)
        // The LiveData is filled asynchronously, so it is polled until it is set.
        ListsHost.waitFor("subtitle cues") { viewModel.subtitleCuesByLanguageLiveData.value != null }
        return viewModel.subtitleCuesByLanguageLiveData.value!!
    }

    /** The texts of the highlighted row (full opacity). */
    private fun highlighted(list: RecyclerView): List<String> {
        // Measured and laid out on every call so the rows reflect the latest highlight, not a
        // stale binding.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 600, 1600)
        // single() fails when no row, or more than one row, is fully opaque.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.text_main).alpha == 1f }
        // Main text first, secondary second.
        return listOf(row.findViewById<TextView>(R.id.text_main).text.toString(), row.findViewById<TextView>(R.id.text_second).text.toString())
    }

    @Test
    fun theCueOfThePlaybackPositionIsHighlightedAndALineChangeInsideItKeepsIt() {
        val cues = serverCues()
        // A set, because the test does not check which language is shown as main and which as
        // secondary.
        fun line(index: Int) = setOf(cues["zh-Hant"]!![index].text.toString(), cues["en"]!![index].text.toString())

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val (panel, list) = panel(activity)
        panel.cueMap = cues
        // cueMap is assigned first, so updateCues works on these cues.
        panel.updateCues(false, false, true, false)

        // the server's cues are 6 s each: 20 s is inside the fourth
        position = 20_000
        (activity.window.decorView.findViewById<View>(R.id.icon_open_learning).parent as View).performClick()
        // Index 3 spans 3 × 6 = 18 s up to 24 s, which contains 20 s.
        assertEquals(line(3), highlighted(list).toSet())

        // a new subtitle line late in the same cue keeps it; the next line moves on
        position = 23_300
        // 23 300 ms is still below 24 000 ms, so the highlight stays on index 3.
        panel.advanceSecondaryCue()
        assertEquals(line(3), highlighted(list).toSet())
        // 24 000 ms is where index 4 starts (4 × 6 s), so the next line moves the highlight.
        position = 24_000
        panel.advanceSecondaryCue()
        assertEquals(line(4), highlighted(list).toSet())
    }

    @Test
    fun subtitlesInOneLanguageListThatLanguagesCues() {
        // Only the Chinese list is kept from the fetched cues.
        val chinese = serverCues()["zh-Hant"]!!

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val (panel, list) = panel(activity)
        // A map with a single language, so rows have no second text to compare.
        panel.cueMap = hashMapOf("zh-Hant" to chinese)
        panel.updateCues(false, false, true, false)
        position = 20_000
        (activity.window.decorView.findViewById<View>(R.id.icon_open_learning).parent as View).performClick()
        // Element 0 is the main text; only that is checked.
        assertEquals(chinese[3].text.toString(), highlighted(list)[0])
    }
}
