package flipboard.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import flipboard.service.FlipboardManager;

/**
 * Tracks the context of a touch tap on the screen, including where (coordinates) and when (event time)
 * it happened, and how it was handled (handled, consumed, etc.).
 */
public final class TouchTracker {

    public final boolean allowDrag;
    public final boolean allowScroll;
    public final long eventTime;
    public float rawX;
    public float rawY;
    public float deltaX;
    public float deltaY;
    public int pointerIndex;
    public boolean handled;
    public boolean consumed;

    final Context context;
    public boolean multiTouch;
    public static int longPressSlop;
    public static int moveSlop;
    public static float displayDensity;

    public TouchTracker(MotionEvent event, boolean allowDrag, boolean allowScroll) {
        this.allowDrag = allowDrag;
        this.allowScroll = allowScroll;
        this.eventTime = event.getEventTime();
        this.context = FlipboardManager.instance.getAppContext();
        rawX = event.getRawX();
        rawY = event.getRawY();
        // Every new tracker replaces the current touch held by FlipboardManager.
        FlipboardManager.instance.setCurrentTouch(this);
        multiTouch = (event.getPointerCount() > 1);
        // The slops are static and computed only on the first construction, from the scaled touch
        // slop. For example, a touch slop of 8 gives longPressSlop 40 and moveSlop 24.
        if (longPressSlop == 0) {
            int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            longPressSlop = touchSlop * 5;
            moveSlop = touchSlop * 3;
            displayDensity = context.getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Returns true if the pointer has meaningfully moved since the start.
     */
    public boolean hasMoved() {
        // Movement must exceed moveSlop on either axis. The deltas start at 0 and are not updated
        // here, so this stays false until a caller sets them.
        return Math.abs(deltaX) > moveSlop || Math.abs(deltaY) > moveSlop;
    }

    /**
     * Indicates whether the touch involved multiple pointers (fingers) at the time of the touch.
     */
    public boolean isMultiTouch() {
        return multiTouch;
    }
}
