/*
 * Shows a screen that blocks playback and asks for sign-up, closing itself with a success result
 * once the session is no longer a guest. It sets the sign-in view's button action and tracking
 * event and gives the intent's title to the player-page click tracker, which is registered only
 * while the screen is resumed.
 */
package com.belvodex.kktv.ui.page.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import analytics.ButtonClickTracker
import app.action.DisallowPlayTarget
import app.analytics2.CallToSigningEvent
import util.DateFormatter
import com.belvodex.kktv.R
import com.belvodex.kktv.ui.adapter.player.NeedLoginView
import account.AccountSession

class DisallowPlayActivity : PageActivity() {

    private val playTracker = ButtonClickTracker(ButtonClickTracker.Page.player)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disallow_login)

        findViewById<View>(R.id.image_back).setOnClickListener(::onBackClicked)
        val loginView = findViewById<NeedLoginView>(R.id.view_need_login)
        loginView.buttonAction = ButtonClickTracker.ButtonAction.free_episode_end_to_sign_up
        loginView.setTracking(CallToSigningEvent().withButtonPosition(CallToSigningEvent.CallToSigningButton.PLAY_NOT_AVOD))
        // Null when the intent carries no DisallowPlayTarget, and then the tracker gets no title.
        val target = DateFormatter.readExtra(intent, DisallowPlayTarget::class.java)
        target?.let {
            playTracker.setTitle(it.title)
        }
    }

    override fun loadData() {
        // A signed-in user needs no prompt, so the caller receives RESULT_OK; for a guest the
        // screen stays open.
        if (AccountSession.sharedInstance.isGuest().not()) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onDataLoaded() {

    }

    override fun onLoadData() {

    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        playTracker.unregister()
    }

    override fun onResume() {
        super.onResume()
        playTracker.register()
    }

}
