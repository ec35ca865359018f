/*
 * Wraps a rated-content check as a no-argument action that either runs callback straight away or
 * shows the child lock first.
 */
package com.belvodex.kktv.ui.page.activity

class ChildLockRequestAction(
    private val listener: PlayerListener,
    private val activity: NewPlayerActivity,
    private val callback: () -> Unit
) : () -> Unit {

    override fun invoke() {
        requestChildLock()
    }

    private fun requestChildLock() {
        // When the check is true, a successful unlock runs callback and then allows bypass, and
        // the other outcome finishes the activity.
        listener.guardRatedContent { checkChildLock: Boolean ->
            if (checkChildLock) {
                activity.childLockController.showChildLock({
                    callback()
                    activity.playbackListener.setBypassAllowed(true)
                }) { listener.finishActivity(activity, null) }
            } else callback()
        }
    }
}
