/*
 * Inflates HeadLineContentView in a plain activity that has the app theme. It checks that the
 * app's own ids and strings, and an AppCompat drawable, all resolve from the same resources.
 */
package com.belvodex.kktv

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.belvodex.kktv.ui.adapter.feature.HeadLineContentView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourcesLinkedTest {
    @Test
    fun headlineViewInflatesItsLayoutWithAppAndLibraryResources() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The theme is set before the view is built. The asserts right after construction expect
        // the layout to be inflated by then.
        activity.setTheme(R.style.AppTheme)
        val view = HeadLineContentView(activity, null)
        assertNotNull(view.findViewById<ImageView>(R.id.image_thumbnail))
        assertNotNull(view.findViewById<TextView>(R.id.text_description))
        assertEquals("KKTV", activity.getString(R.string.app_name))
        // a library resource (AppCompat) linked in the same table
        assertNotNull(activity.resources.getDrawable(androidx.appcompat.R.drawable.abc_ic_ab_back_material, activity.theme))
    }
}
