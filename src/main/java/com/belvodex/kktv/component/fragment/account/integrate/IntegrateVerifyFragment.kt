/*
 * Works with the resend page through the shared selectedSourceIndex and moves the pager to page 2
 * to let the user pick another contact way. The OTP request and the verify request report errors
 * the same way, as a long toast. Only a successful verify leaves the page.
 */
package com.belvodex.kktv.component.fragment.account.integrate

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.viewpager2.widget.ViewPager2
import api.ApiError
import api.HttpRequest
import api2.IntegrateOtpRequest
import api2.IntegrateVerifyRequest
import com.belvodex.kktv.R
import com.belvodex.kktv.data.model.IntegrateUserData

/**
 * Page 1: each time it becomes the current page it sends a code to the contact way chosen on the
 * resend page (selectedSourceIndex indexes userData.sources); verify proves the code, and the integrated
 * account ends the wizard with RESULT_OK.
 */
class IntegrateVerifyFragment(
    private val viewPager: ViewPager2,
    private val userData: IntegrateUserData,
    private val selectedSourceIndex: MutableLiveData<Int>
) : Fragment(R.layout.fragment_integrate_verify) {

    /**
     * A null index (nothing picked yet) becomes 0, the first entry of sources. An index outside
     * the list, such as -1 from a resend button whose way is missing, falls back to
     * getOtpSource(). For example, sources [email, phone] with index 1 gives phone.
     */
    private val source: String
        get() = userData.sources.getOrNull(selectedSourceIndex.value ?: 0) ?: userData.getOtpSource()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val textCode = view.findViewById<EditText>(R.id.text_code)
        view.findViewById<View>(R.id.button_verify).setOnClickListener { verify(textCode.text.toString()) }
        view.findViewById<View>(R.id.text_resend).setOnClickListener { viewPager.currentItem = 2 }
    }

    override fun onResume() {
        super.onResume()
        // The label is refreshed here rather than in onViewCreated, so a way picked on the resend
        // page shows when this page resumes.
        view?.findViewById<TextView>(R.id.text_contact_way)?.text = userData.getContactWay(source)
        IntegrateOtpRequest(userData.userId, source).apply {
            setListener(object : HttpRequest.Listener {
                // Success needs no UI change; the user types the code into text_code.
                override fun onSuccess() {}

                override fun onError(error: ApiError) = showError(error)
            })
        }.execute()
    }

    /**
     * The code is sent exactly as typed; an empty or wrong code is answered through showError.
     */
    private fun verify(code: String) {
        IntegrateVerifyRequest(userData.userId, code).apply {
            setListener(object : HttpRequest.Listener {
                override fun onSuccess() {
                    // activity is null once the fragment is detached, so a late success is then
                    // dropped without finishing anything.
                    activity?.apply {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }

                override fun onError(error: ApiError) = showError(error)
            })
        }.execute()
    }

    private fun showError(error: ApiError) {
        // context is null after detach, so a late error shows no toast rather than failing.
        context?.let { Toast.makeText(it, error.message, Toast.LENGTH_LONG).show() }
    }
}
