/*
 * Completes a TV pairing from a deep link. The code is read from the link when the screen is
 * created, and loading then checks the signed-in user. Guests and users of unknown role go to the
 * login screen first; a successful login there sends the pairing request at once, and any other
 * result closes this screen. A signed-in user with a code starts the request by tapping the login
 * button. The request's listener switches the shared status views to the success or failure
 * layout.
 */
package com.belvodex.kktv.ui.page.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.belvodex.kktv.R
import com.belvodex.kktv.library.api.request.pair.PairLoginRequest
import account.AccountSession
import api.ApiError
import api.HttpRequest
import app.action.LoginAction
import com.belvodex.kktv.sharelibrary.library.model.User
import resource.StringProvider

class PairActivity : LoginBaseActivity() {

    /**
     * Last path segment of the launching link; stays null when the activity was opened without
     * link data.
     */
    private var pairCode: String? = null

    override fun usesHomeNavigation(): Boolean {
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the login screen launched from onLoadData is handled here; other results are
        // ignored after the super call.
        if (requestCode != LOGIN_ACTIVITY_REQUEST_CODE) return
        if (resultCode == Activity.RESULT_OK) {
            requestLogin()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair)

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setNavigationIcon(StringProvider.getInstance().getDrawable(R.drawable.ico_close))
        toolbar.title = ""
        setSupportActionBar(toolbar)
        // Enables the up arrow, drawn with the close icon set above; tapping it reaches
        // onOptionsItemSelected as android.R.id.home.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The pair code is the last path segment of the deep link.
        intent?.data?.let { uri ->
            pairCode = uri.pathSegments?.run {
                // Takes the last segment, so the code must be the final path element of the link. A
                // link with no path gives no code.
                lastOrNull()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The home item goes back and still falls through to the superclass handler.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Puts the screen into a waiting state before sending, and hides the button so it can't be
     * tapped again while the request runs.
     */
    private fun requestLogin() {
        findViewById<TextView>(R.id.btnLogin).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textDescription).visibility = View.GONE
        findViewById<TextView>(R.id.textState).apply {
            visibility = View.VISIBLE
            text = getString(R.string.requesting_login)
        }
        findViewById<ImageView>(R.id.imgState).visibility = View.INVISIBLE

        // With no code, no request is made and the failure layout appears straight away.
        pairCode?.run {
            PairLoginRequest(this).apply {
                setListener(object : HttpRequest.Listener {
                    override fun onError(error: ApiError) {
                        showLoginFailed()
                    }

                    override fun onSuccess() {
                        showLoginSuccess()
                    }

                })
                execute()
            }
        } ?: showLoginFailed()
    }

    /**
     * Failure layout: any API error is shown as an expired pair code, and the button, relabelled
     * to retry the scan, just closes this screen.
     */
    private fun showLoginFailed() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

        findViewById<TextView>(R.id.textState).apply {
            text = getString(R.string.login_failed)
        }
        findViewById<ImageView>(R.id.imgState).apply {
            setImageResource(R.drawable.ic_error)
            visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.textDescription).apply {
            visibility = View.VISIBLE
            text = getString(R.string.pair_code_expired)
        }
        findViewById<TextView>(R.id.btnLogin).apply {
            visibility = View.VISIBLE
            text = getString(R.string.retry_scan)

            setOnClickListener { finish() }
        }
    }

    /**
     * Success layout leaves the login button hidden, as requestLogin set it, so the screen offers
     * no further action.
     */
    private fun showLoginSuccess() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

        findViewById<TextView>(R.id.textState).apply {
            text = getString(R.string.login_succeed)
        }
        findViewById<ImageView>(R.id.imgState).apply {
            setImageResource(R.drawable.ico_selected)
            visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.textDescription).apply {
            visibility = View.VISIBLE
            text = getString(R.string.allow_use_on_tv)
        }
    }

    override fun onLoadData() {
        // Expects the session to hold a user here; guest and unknown roles must log in first, and
        // the result comes back through onActivityResult.
        val role = AccountSession.sharedInstance.user!!.role
        if (role == User.Role.GUEST || role == User.Role.UNKNOWN) {
            LoginAction().launchForResult(this, LOGIN_ACTIVITY_REQUEST_CODE)
            return
        }
        // The button gets its click handler only here, so for a signed-in user the request waits
        // for a tap.
        if (!TextUtils.isEmpty(pairCode)) {
            findViewById<TextView>(R.id.btnLogin).setOnClickListener {
                requestLogin()
            }
        } else {
            showLoginFailed()
        }

    }

    companion object {
        private const val LOGIN_ACTIVITY_REQUEST_CODE = 1000
    }

}
