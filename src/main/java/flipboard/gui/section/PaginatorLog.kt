package flipboard.gui.section

import flipboard.util.Log2

/** The log of the section paginator and pager. */
object PaginatorLog {
    private val log: Log2 = Log2.create("paginator")

    @JvmStatic
    fun getLog(): Log2 = log
}
