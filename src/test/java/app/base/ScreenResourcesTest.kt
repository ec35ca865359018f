/*
 * Checks resource values Robolectric picks by qualifier: the tablet flag is false at sw360dp and
 * true at sw600dp, and DpUtils.dpToPx rounds to whole pixels at hdpi.
 */
package app.base

import app.pip.DpUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScreenResourcesTest {
    /**
     * A getter, so each read returns the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    @Config(qualifiers = "sw360dp")
    fun phoneIsNoTablet() {
        // The sw360dp configuration must resolve the flag to false.
        assertFalse(app.resources.getBoolean(BooleanResources.resId))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun smallestWidth600IsTablet() {
        assertTrue(app.resources.getBoolean(BooleanResources.resId))
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun dpToPxRoundsToNearestPixel() {
        // density 1.5: 3dp = 4.5px -> 5, 2dp = 3px
        assertEquals(5, DpUtils.dpToPx(3, app))
        assertEquals(3, DpUtils.dpToPx(2, app))
    }
}
