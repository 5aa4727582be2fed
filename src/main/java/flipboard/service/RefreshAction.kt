/*
 * Ignores the Long it receives and tells the manager the app is backgrounded.
 */
package flipboard.service

import rx.functions.Action1

internal object RefreshAction : Action1<Long> {
    override fun call(currentTime: Long) {
        FlipboardManager.getInstance().onAppBackgrounded()
    }
}
