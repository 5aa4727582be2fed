package flipboard.service

import rx.functions.Action1


/**
 * Refreshes all services each time it fires, ignoring the emitted value.
 */
internal object SyncOnConnectAction : Action1<Any?> {
    override fun call(o: Any?) {
        FlipboardManager.instance.refreshAllServices()
    }
}
