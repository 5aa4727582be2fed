package flipboard.gui.section

import flipboard.util.Log2

/** The page grouper's log, and how many pages it looks ahead when it scores a template. */
object GroupLog {
    @JvmField
    val log: Log2 = Log2.create("grouper")

    @JvmStatic
    fun lookAheadDepth(): Int = 2
}
