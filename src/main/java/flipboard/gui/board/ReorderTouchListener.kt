package flipboard.gui.board

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.MotionEvent
import android.view.View

/**
 * A touch on a row's reorder handle starts dragging the row, through the touch helper attached to
 * the row's list.
 */
internal class ReorderTouchListener(private val adapter: RecyclerView.Adapter<*>, private val holder: RecyclerView.ViewHolder) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_DOWN) {
            return false
        }
        val list = holder.itemView.parent as? RecyclerView ?: return false
        for (i in 0 until list.itemDecorationCount) {
            val helper = list.getItemDecorationAt(i)
            if (helper is ItemTouchHelper) {
                helper.startDrag(holder)
                return true
            }
        }
        return false
    }
}
