/*
 * Runs an account integration flow as three fixed pages in a ViewPager2 whose swiping and back key
 * are disabled. The pages are one-time-password entry, verification and resend. onCreate parses
 * the USER_DATA intent string into integrateUserData before it builds the pager adapter, because
 * the adapter's fragments read that data. The verify and resend pages share one
 * selectedSourceIndex LiveData. Every page also gets the pager itself.
 */
package com.belvodex.kktv.ui.page.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.belvodex.kktv.R
import com.belvodex.kktv.component.fragment.account.integrate.IntegrateOtpFragment
import com.belvodex.kktv.component.fragment.account.integrate.IntegrateResendFragment
import com.belvodex.kktv.component.fragment.account.integrate.IntegrateVerifyFragment
import com.belvodex.kktv.data.model.IntegrateUserData
import androidx.appcompat.widget.Toolbar

class AccountIntegrateActivity : BaseActivity() {
    companion object {
        const val USER_DATA = "user_data"
    }

    /**
     * One LiveData instance, starting at 0, is handed to both the verify and resend fragments, so
     * a selection made in one is seen by the other.
     */
    private var selectedSourceIndex = MutableLiveData<Int>(0)
    lateinit var integrateUserData: IntegrateUserData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_account_integrate)
        val toolBar = findViewById<Toolbar>(R.id.toolBar)
        val integrate_view_pager = findViewById<ViewPager2>(R.id.integrate_view_pager)
        toolBar.title = getString(R.string.integrate_account)
        setSupportActionBar(toolBar)

        // A missing extra becomes an empty string rather than null before parsing.
        val userData = intent.getStringExtra(USER_DATA) ?: ""
        // This must run before the adapter is built: the adapter's fragment list reads this
        // lateinit property, and an earlier read would throw UninitializedPropertyAccessException.
        integrateUserData = IntegrateUserData(userData)

        integrate_view_pager.apply {
            adapter = IntegratePagerAdapter(
                supportFragmentManager,
                lifecycle,
                integrate_view_pager
            )
            // With swiping off, the page changes only from code, such as the fragments that hold
            // the pager reference.
            isUserInputEnabled = false
        }
    }

    override fun onBackPressed() {
        // 整合帳號流程中停用返回鍵
    }

    override fun onDataLoaded() {
    }

    override fun loadData() {
    }

    inner class IntegratePagerAdapter(
        fm: FragmentManager,
        lifecycle: Lifecycle,
        viewPager: ViewPager2
    ) : FragmentStateAdapter(fm, lifecycle) {
        /**
         * All three fragments are built once, when the adapter is constructed, so their order
         * fixes the positions: 0 OTP, 1 verify, 2 resend. The OTP page receives only the contact
         * way for the OTP source, not the whole user data.
         */
        private val fragments = arrayListOf<Fragment>(
            IntegrateOtpFragment(viewPager, integrateUserData.getContactWay(integrateUserData.getOtpSource())),
            IntegrateVerifyFragment(viewPager, integrateUserData, selectedSourceIndex),
            IntegrateResendFragment(viewPager, integrateUserData, selectedSourceIndex)
        )

        override fun getItemCount(): Int {
            return fragments.size
        }

        override fun createFragment(position: Int): Fragment {
            return fragments[position]
        }
    }
}
