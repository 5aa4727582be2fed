/*
 * Drives drag-to-reorder for a RecyclerView grid through ItemTouchHelper. The listener's canDrag
 * and the span count set which tiles may move and in which directions. Each onMove hop is passed
 * straight to the listener and remembered, and clearView reports the whole drag once as a drop.
 * dragFrom and lastTarget carry state from the first onMove of a drag to its clearView, which
 * resets them for the next drag.
 */
package flipboard.gui.reorder

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

/**
 * Lets the user reorder a grid's tiles by long-pressing and dragging them. The listener decides
 * which tiles may move, follows each step of the drag, and is told where the tile was dropped.
 */
class ReorderCallback(
        private val listener: DragListener,
        private val gridLayoutManager: GridLayoutManager,
        private val longPressDrag: Boolean
) : ItemTouchHelper.Callback() {

    interface DragListener {
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean

        fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)

        fun onItemDropped(draggedPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder)
    }

    private var dragFrom = RecyclerView.NO_POSITION
    private var lastTarget: RecyclerView.ViewHolder? = null

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!listener.canDrag(viewHolder)) {
            return 0
        }
        // With more than one column a tile may also move sideways; a single column allows only up
        // and down. The swipe flags are 0, which matches isItemViewSwipeEnabled.
        val flags = if (gridLayoutManager.spanCount > 1) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(flags, 0)
    }

    override fun isLongPressDragEnabled(): Boolean = longPressDrag

    override fun isItemViewSwipeEnabled(): Boolean = false

    /** Tiles may only pass over tiles that could themselves be dragged (the user's own magazines). */
    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
            listener.canDrag(target)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Only the first hop of a drag sets dragFrom, so it keeps the drag's starting position
        // while later hops only replace lastTarget.
        if (dragFrom == RecyclerView.NO_POSITION) {
            dragFrom = viewHolder.adapterPosition
        }
        lastTarget = target
        listener.onItemMoved(viewHolder, target)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val target = lastTarget
        val dropPosition = viewHolder.adapterPosition
        // A drop is reported only if the tile moved and its adapter position at release differs
        // from where it started. For example, a drag that starts at 2 and releases at 5 calls
        // onItemDropped(2, viewHolder, 5, lastTarget).
        if (dragFrom != RecyclerView.NO_POSITION && target != null && dropPosition != dragFrom) {
            listener.onItemDropped(dragFrom, viewHolder, dropPosition, target)
        }
        // Cleared even when nothing was reported, so a tap-and-release does not leak into the next
        // drag.
        dragFrom = RecyclerView.NO_POSITION
        lastTarget = null
    }
}
