/*
 * On a locale change it first clears the string overrides. It then reloads every registered
 * watched file and finally signals the pending queue.
 */
package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Reload all the WatchedFiles at locale change
 */
class LocaleChangeReceiver
internal constructor() : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        FlipboardManager.getLog().debug("Received locale changed notification in FlipboardManager")
        FlipboardManager.stringOverrides = null
        // The reloads run while holding the services lock, iterating over a copy made by toMap()
        // so the loop does not walk the live map.
        synchronized(FlipboardManager.services) {
            for ((_, value) in FlipboardManager.services.toMap()) {
                value.reload()
            }
        }
        FlipboardManager.pendingQueue.onNext(Any())
    }
}
