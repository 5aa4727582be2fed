package flipboard.gui.board

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

/**
 * The home carousel's last page: the topics of the first-launch categories the user can make a
 * board of, and "make your own". The page's title grows in as the carousel scrolls onto it.
 */
class FindPassionView(activity: FlipboardActivity, onCreateBoard: (TopicInfo) -> Unit) {

    /** How far onto the page (0 to 1) the title strip has opened fully, and starts to close. */
    val expandThreshold = 0.5f
    val collapseThreshold = 0.1f

    private val title = TextView(activity).apply {
        setText(R.string.find_your_passion_title)
        gravity = Gravity.CENTER
    }
    private val boards = BoardsRecyclerView(activity, onCreateBoard)

    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(title)
        addView(boards, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    init {
        val categories = FlipboardManager.instance.getFirstLaunchConfig()?.SectionsToChooseFrom ?: emptyList()
        boards.setTopics(categories.map { TopicInfo(it.remoteid, it.title, "flipboard", true) })
    }

    /** progress is 0 while the page is off screen and 1 when it fills the screen. */
    fun applyProgress(progress: Float) {
        title.alpha = progress
    }
}
