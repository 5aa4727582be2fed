package flipboard.service

import flipboard.toolbox.DataObservable

class SyncCompletionListener
/**
 * Chain this observer after a sync to notify `listener` upon failure or success
 * @param listener The observer to notify
 */
(private val listener: DataObservable<FlipboardManager, FlipboardManager.LoginStatus, String?>) : DataObservable<Any?, Any?, Any?> {

    override fun onChanged(obj: Any?, observed: Any?, data: Any?) {
        val event = observed as SectionManager.AccountEvent
        // Same rule as LoginRequestCallback.SyncStatusListener: both sync outcomes report
        // SUCCEEDED, and other events are ignored.
        if (event == SectionManager.AccountEvent.SYNC_FAILED || event == SectionManager.AccountEvent.SYNC_SUCCEEDED) {
            listener.onChanged(FlipboardManager.instance, FlipboardManager.LoginStatus.SUCCEEDED, null)
            FlipboardManager.getAccountObservable().notifyObservers(FlipboardManager.AccountEvent.FLIPBOARD_ACCOUNT_LOGGED_IN, null)
        }
    }
}
