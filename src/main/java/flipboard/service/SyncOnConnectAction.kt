package flipboard.service

import e.c.b_2

internal object SyncOnConnectAction : b_2<Any?> {
    override fun call(o: Any?) {
        // The emitted value is ignored; every emission refreshes all services.
        FlipboardManager.instance.refreshAllServices()
    }
}
