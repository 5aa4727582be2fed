package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** The board (smart magazine) entries of a tile's options menu. */
object BoardMenuActions {

    /** A board made by hand: the sheet with the sections it gathers and its actions. */
    @JvmStatic
    fun showEditBoard(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        ContentGuide.trackUsage(method, navFrom, section)
        ContentGuide.showBoardGuide(activity, section, section.boardInfo, navFrom)
    }

    /** A board built on a topic: the same sheet, from the entry that names personalizing. */
    @JvmStatic
    fun showPersonalize(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        showEditBoard(activity, section, method, navFrom)
    }
}
