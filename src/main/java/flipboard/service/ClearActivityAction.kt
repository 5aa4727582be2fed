/*
 * Logs the current user out, passing null to logOut.
 */
package flipboard.service

internal object ClearActivityAction : Runnable {
    override fun run() {
        FlipboardManager.instance.logOut(null)
    }
}
