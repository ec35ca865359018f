/*
 * Signs in with the phone text entered on this screen. The button shows progress and executes an
 * AuthTokenRequest. On success it sets the Zendesk identity and Crashlytics user id from
 * AccountSession's current user, starts an offline data sync and finishes with RESULT_OK. On error
 * it shows the ApiError message in a toast and leaves the screen open.
 */
package com.belvodex.kktv.ui.page.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.belvodex.kktv.R
import account.AccountSession
import api.ApiError
import api.HttpRequest
import api2.AuthTokenRequest
import com.belvodex.kktv.App
import com.zendesk.sdk.model.access.AnonymousIdentity
import com.zendesk.sdk.network.impl.ZendeskConfig

class TestPhoneLoginActivity : BaseActivity() {

    companion object {
        var testCode = 1234
            private set
    }

    /**
     * Bound in onCreate before the click listener is set, so the listener can use them.
     */
    private lateinit var buttonConfirm: Button
    private lateinit var textPhone: EditText
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_phone_login)

        buttonConfirm = findViewById(R.id.button_confirm)
        textPhone = findViewById(R.id.text_phone)
        progressBar = findViewById(R.id.progress)

        buttonConfirm.setOnClickListener {
            progressBar.visibility = View.VISIBLE

            // The raw text of the field is sent with no trimming or validation.
            val loginApi = AuthTokenRequest(textPhone.text.toString())
            loginApi.setCallback(object : HttpRequest.Listener {
                override fun onSuccess() {
                    // The request has already replaced the stored login with its result
                    // (AccountSession.loadFromJson), so the identity is built from Account's
                    // current user.
                    val identity = AnonymousIdentity.Builder()
                            .withExternalIdentifier(AccountSession.sharedInstance.user!!.id)
                            .withEmailIdentifier(AccountSession.sharedInstance.user!!.email)
                            .withNameIdentifier(AccountSession.sharedInstance.user!!.name)
                            .build()
                    ZendeskConfig.INSTANCE.setIdentity(identity)
                    // The same user id serves as the Zendesk external identifier and the
                    // Crashlytics user identifier.
                    Crashlytics.setUserIdentifier(AccountSession.sharedInstance.user!!.id)

                    App.offline.syncOfflineData(null)
                    // RESULT_OK is only set on this success path, after the identities and sync
                    // have been started.
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onError(error: ApiError) {
                    Toast.makeText(this@TestPhoneLoginActivity, error.message, Toast.LENGTH_LONG).show()
                }
            })
            loginApi.execute()
        }
    }

    /**
     * Both BaseActivity hooks are left empty on this screen.
     */
    override fun onRetry() {

    }

    override fun updateLoadingState() {

    }
}
