package flipboard.gui

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.View
import flipboard.flip.FlipView

/**
 * Pull to refresh around a section's pages: the pull only starts while the pages are on their
 * first page, so flipping back through the pages is not taken for a pull.
 */
class FLSwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {

    override fun canChildScrollUp(): Boolean {
        val child: View? = if (childCount > 0) getChildAt(childCount - 1) else null
        if (child is FlipView) {
            return child.currentItem > 0
        }
        return super.canChildScrollUp()
    }
}
