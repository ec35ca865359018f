package com.belvodex.kktv.component.fragment.account.integrate

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.belvodex.kktv.R

/**
 * Page 0 of the integration: tells where the one-time code will go; next opens the verify page.
 */
class IntegrateOtpFragment(private val viewPager: ViewPager2, private val contactWay: String) :
    Fragment(R.layout.fragment_integrate_otp) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.text_contact_way).text = contactWay
        view.findViewById<View>(R.id.button_next).setOnClickListener { viewPager.currentItem = 1 }
    }
}
