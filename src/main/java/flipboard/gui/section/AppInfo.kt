package flipboard.gui.section

import flipboard.util.Log2

/** What the section paginator watches: its load states, logged when the "watch" log is on. */
object AppInfo {
    @JvmField
    val watchObject = Watch(Log2.create("watch"))

    class Watch(private val log: Log2) {
        val isLoggable: Boolean
            get() = log.isEnabled

        fun log(message: String) = log.info("%s", message)
    }
}
