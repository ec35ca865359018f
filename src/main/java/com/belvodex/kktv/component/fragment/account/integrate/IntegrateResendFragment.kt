package com.belvodex.kktv.component.fragment.account.integrate

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.viewpager2.widget.ViewPager2
import com.belvodex.kktv.R
import com.belvodex.kktv.data.model.IntegrateUserData

/**
 * Page 2: picks the contact way the next code goes to (one button per way the account has) and
 * returns to the verify page, which sends it.
 */
class IntegrateResendFragment(
    private val viewPager: ViewPager2,
    private val userData: IntegrateUserData,
    private val selectedSourceIndex: MutableLiveData<Int>
) : Fragment(R.layout.fragment_integrate_resend) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        bind(view.findViewById(R.id.button_email), "email")
        bind(view.findViewById(R.id.button_phone), "phone")
    }

    private fun bind(button: TextView, source: String) {
        val index = userData.sources.indexOf(source)
        button.visibility = if (index < 0) View.GONE else View.VISIBLE
        button.text = userData.getContactWay(source)
        button.setOnClickListener {
            selectedSourceIndex.value = index
            viewPager.currentItem = 1
        }
    }
}
