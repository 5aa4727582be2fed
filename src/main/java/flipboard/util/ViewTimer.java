package flipboard.util;

import android.os.SystemClock;

/**
 * Times how long a view is active (shown on screen): the listener is told when a showing starts
 * and, when it ends, how long it lasted.
 */
public class ViewTimer {

    public interface ViewTimerListener {
        void onStart();

        void onTimeSpent(long durationMs);
    }

    private final ViewTimerListener listener;
    private long startTime = -1;

    public ViewTimer(ViewTimerListener listener) {
        this.listener = listener;
    }

    public void setActive(boolean active) {
        if (active && startTime < 0) {
            startTime = SystemClock.elapsedRealtime();
            listener.onStart();
        } else if (!active && startTime >= 0) {
            long duration = SystemClock.elapsedRealtime() - startTime;
            startTime = -1;
            listener.onTimeSpent(duration);
        }
    }

    /** {@link #setActive} under the names the item views call. */
    public void onStateChange(boolean active) {
        setActive(active);
    }

    public void setRunning(boolean active) {
        setActive(active);
    }

    public boolean isActive() {
        return startTime >= 0;
    }
}
