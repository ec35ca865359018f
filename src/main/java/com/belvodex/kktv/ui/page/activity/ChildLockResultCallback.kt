/*
 * Adapts a Boolean result to a no-argument callback; the flag is ignored and callback always runs.
 */
package com.belvodex.kktv.ui.page.activity

class ChildLockResultCallback(private val callback: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(isChildLockEnabled: Boolean) {
        onChildLockResult(isChildLockEnabled)
    }

    private fun onChildLockResult(isChildLockEnabled: Boolean) {
        callback()
    }
}
