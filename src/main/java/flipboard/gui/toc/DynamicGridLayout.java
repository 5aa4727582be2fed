package flipboard.gui.toc;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import flipboard.service.FlipboardManager;

/**
 * A grid of tiles that can be edited. A long press on a draggable tile lifts a copy of it that
 * follows the finger over the grid ({@link DragController}); from then on every tile shows that
 * it is being edited, until the editing ends.
 */
public class DynamicGridLayout extends GridLayout {

    /** A tile of the grid. */
    public interface DraggableTile {
        /** A copy of the tile to drag around; without actions it answers no taps. */
        View createDragCopy(boolean enableActions);

        boolean isDraggable();

        void setState(TileState state, boolean animate);
    }

    public enum TileState {
        normal, editing, dragging
    }

    /** The drag of a tile, while a long press has lifted one; null when the grid has nowhere to draw a copy. */
    public DragController dragController;
    private boolean editing;
    private float downX;
    private float downY;

    public DynamicGridLayout(Context context) {
        super(context);
    }

    public boolean isEditing() {
        return editing;
    }

    /** Starts or ends the editing: every tile shows it. */
    public void setEditing(boolean editing) {
        this.editing = editing;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof DraggableTile) {
                ((DraggableTile) child).setState(editing ? TileState.editing : TileState.normal, true);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        // Once a long press has lifted a tile, the rest of the gesture moves the copy.
        return dragController != null && dragController.dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragController == null || !dragController.dragging) {
            return super.onTouchEvent(event);
        }
        DragController drag = dragController;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int left = drag.draggedView.getLeft() + drag.dragOffsetX + Math.round(event.getX() - downX);
                int top = drag.draggedView.getTop() + drag.dragOffsetY + Math.round(event.getY() - downY);
                drag.dragView.layout(left, top, left + drag.draggedWidth, top + drag.draggedHeight);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drag.setDragging(false);
                break;
        }
        return true;
    }

    /**
     * The tile a long press lifted (draggedView) and its floating copy (dragView), which is drawn in
     * the container over the grid; the offsets place the grid's coordinates in the container's.
     */
    public class DragController {
        public View draggedView;
        public View dragView;
        public int draggedWidth;
        public int draggedHeight;
        public int dragOffsetX;
        public int dragOffsetY;
        public final ViewGroup container;
        boolean dragging;

        public DragController(ViewGroup container) {
            this.container = container;
        }

        /**
         * Starting, the grid goes into editing and the pressed tile shows it is dragged. Ending,
         * the copy goes, and the tile shows again, still being edited.
         */
        public void setDragging(boolean dragging) {
            this.dragging = dragging;
            if (dragging) {
                setEditing(true);
                ((DraggableTile) draggedView).setState(TileState.dragging, true);
            } else {
                container.removeView(dragView);
                final View tile = draggedView;
                tile.setVisibility(VISIBLE);
                // Also after the moment a long press hides the tile, for a drag shorter than that.
                FlipboardManager.postDelayed2(100L, new Runnable() {
                    @Override
                    public void run() {
                        tile.setVisibility(VISIBLE);
                    }
                });
                ((DraggableTile) tile).setState(TileState.editing, true);
            }
        }
    }

    /**
     * Where the floating copy of a dragged tile is drawn, over the grid: each child keeps the
     * bounds the drag gives it.
     */
    public static class DragLayer extends ViewGroup {

        public DragLayer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(child.getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(child.getHeight(), MeasureSpec.EXACTLY));
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            }
        }
    }
}
