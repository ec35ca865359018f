/*
 * Checks that SpannableTextBuilder.build returns the text unchanged, with exactly one colour span
 * and one absolute-size span. Both spans must cover the same range, given as a start and a length,
 * and the test runs under Robolectric with a bare Application.
 */
package app.text

import android.graphics.Color
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SpannableTextBuilderTest {
    @Test
    fun colourAndSizeCoverLengthCharactersFromStart() {
        // ChildLockView's form: the last 8 characters highlighted
        val text = "Set it up on the web page"
        // The text has 25 characters, so the start is 17 and the length is 8: both spans must run
        // from index 17 to 25, over "web page".
        val built = SpannableTextBuilder.build(RuntimeEnvironment.getApplication(), text,
            android.R.color.white, 30, text.length - 8, 8)

        val colour = built.getSpans(0, built.length, ForegroundColorSpan::class.java).single()
        assertEquals(Color.WHITE, colour.foregroundColor)
        assertEquals(text.length - 8, built.getSpanStart(colour))
        assertEquals(text.length, built.getSpanEnd(colour))
        val size = built.getSpans(0, built.length, AbsoluteSizeSpan::class.java).single()
        assertEquals(30, size.size)
        assertEquals(text.length - 8, built.getSpanStart(size))
        assertEquals(text.length, built.getSpanEnd(size))
        assertEquals(text, built.toString())
    }
}
