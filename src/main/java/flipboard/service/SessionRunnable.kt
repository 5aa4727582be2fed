/*
 * Runs the manager's user table sync for one given section manager.
 */
package flipboard.service

internal class SessionRunnable(private val section: SectionManager) : Runnable {
    override fun run() {
        FlipboardManager.getInstance().syncUserTables(section)
    }
}
