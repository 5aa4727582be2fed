package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/** Spaces a grid's tiles apart: half the gap on each side of every tile. */
class ItemSpacingDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val halfGap = (context.resources.displayMetrics.density * 4).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(halfGap, halfGap, halfGap, halfGap)
    }
}
