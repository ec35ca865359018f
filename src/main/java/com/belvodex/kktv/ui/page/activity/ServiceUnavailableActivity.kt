/*
 * Shows a full-screen page saying the service is unavailable. It picks the screen orientation from
 * a boolean resource, inflates the layout, and passes the views together with the state type read
 * from the intent to ServiceUnavailableController.bindView.
 */
package com.belvodex.kktv.ui.page.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.childlock.ServiceUnavailableController
import app.media.LanguagePrefs.ServiceState as ServiceUnavailableType
import app.util.AppUtils
import com.belvodex.kktv.R

class ServiceUnavailableActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen follows the sensor in all directions when the boolean resource is true;
        // otherwise it is locked to portrait.
        requestedOrientation = if (AppUtils.readBooleanResource(this)) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_service_unavailable)

        val controller = ServiceUnavailableController(this)
        // The extra's key is the state type's class name; a missing extra gives null, which is
        // passed on to bindView unchanged.
        val type = intent.getSerializableExtra(ServiceUnavailableType::class.java.name) as ServiceUnavailableType?
        val layoutServiceUnAvailable = findViewById<View>(R.id.layout_service_unavailable)
        val imgBackground = findViewById<ImageView>(R.id.image_background)
        val txtName = findViewById<TextView>(R.id.text_service_unavailable_name)
        val txtDescription = findViewById<TextView>(R.id.text_service_unavailable_description)
        val txtRetry = findViewById<View>(R.id.text_retry)
        controller.bindView(type, layoutServiceUnAvailable, imgBackground, txtName, txtDescription, txtRetry)
    }
}
