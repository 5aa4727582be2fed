/*
 * Listens for network state changes, reading the connected flag from observed and the wifi flag
 * from data.
 */
package flipboard.service

import flipboard.toolbox.DataObservable

internal object NetworkStateListener : DataObservable<Any?, Any?, Any?> {
    // Refreshes the user and all services whenever the network becomes connected
    override fun onChanged(obj: Any?, observed: Any?, data: Any?) {
        // Both casts throw unless observed and data are Booleans. The wifi flag is only logged and
        // never changes what happens.
        val connected = observed as Boolean
        val wifi = data as Boolean
        FlipboardManager.getLog().debug("network connected=%s, wifi=%s", connected, wifi)
        if (connected) {
            FlipboardManager.instance.user.onNetworkConnected()
            FlipboardManager.instance.refreshAllServices()
        }
    }
}
