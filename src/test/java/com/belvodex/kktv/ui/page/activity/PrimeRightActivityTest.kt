/*
 * Opens the prime-rights page, checks that its FAQ line shows the expected text, and checks that
 * tapping it starts a view intent for the FAQ address.
 */
package com.belvodex.kktv.ui.page.activity

import android.content.Intent
import android.widget.TextView
import com.belvodex.kktv.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The prime-rights page shows its FAQ line, and a tap on it opens the FAQ. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PrimeRightActivityTest {
    @Test
    fun faqLineOpensTheFaq() {
        val activity = Robolectric.buildActivity(PrimeRightActivity::class.java).setup().get()
        val textQA = activity.findViewById<TextView>(R.id.textQA)
        assertEquals(activity.getString(R.string.prime_right_qa), textQA.text.toString())

        textQA.performClick()
        // The intent is read from the application's shadow, which records activities started from
        // any context.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://service.example/faq", opened.dataString)
    }
}
