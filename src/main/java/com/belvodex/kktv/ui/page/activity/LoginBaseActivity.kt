package com.belvodex.kktv.ui.page.activity

/**
 * Base of the sign-in pages outside the Flutter login: like LoginActivity, closing the last page
 * of the task opens the home page first, unless usesHomeNavigation says otherwise.
 */
abstract class LoginBaseActivity : BaseActivity() {

    protected open fun usesHomeNavigation(): Boolean = true

    override fun finish() {
        if (usesHomeNavigation() && isTaskRoot) {
            navigateToMain()
        }
        super.finish()
    }
}
