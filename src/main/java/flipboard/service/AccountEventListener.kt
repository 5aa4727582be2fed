/*
 * Relays account events from the section manager to the app-wide account observable, translating
 * three event kinds and passing the second data argument on as the payload.
 */
package flipboard.service

import flipboard.toolbox.DataObservable

internal object AccountEventListener : DataObservable<Any?, Any?, Any?> {
    override fun onChanged(sender: Any?, data: Any?, data2: Any?) {
        // A null event is ignored; any other value must be a SectionManager.AccountEvent, or the
        // cast throws.
        if (data != null) {
            val event = data as SectionManager.AccountEvent
            // Adding one to both sides matches exactly as plain ordinals would; unlisted events
            // send nothing, and a changed account sends no payload.
            when (event.ordinal + 1) {
                SectionManager.AccountEvent.CHANGED_ACCOUNT.ordinal + 1 -> FlipboardManager.getAccountObservable().notifyObservers(FlipboardManager.AccountEvent.SECTIONS_CHANGED, null)
                SectionManager.AccountEvent.ADDED_ACCOUNT.ordinal + 1 -> {
                    FlipboardManager.getLog().debug("ACCOUNT_ADDED received in FlipboardManager %s", data2)
                    FlipboardManager.getAccountObservable().notifyObservers(FlipboardManager.AccountEvent.ADD_ACCOUNT, data2)
                }
                SectionManager.AccountEvent.REMOVED_ACCOUNT.ordinal + 1 -> {
                    FlipboardManager.getLog().debug("ACCOUNT_REMOVED received in FlipboardManager %s", data2)
                    FlipboardManager.getAccountObservable().notifyObservers(FlipboardManager.AccountEvent.REMOVE_ACCOUNT, data2)
                }
            }
        }
    }
}
