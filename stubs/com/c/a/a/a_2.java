// Stand-in: scrambled name for the ad-viewability SDK's tracker session (the SDK is not served).
// One session per ad view: it notes when the view is shown and hidden and adds up the time it was
// visible; it measures on the device only and sends nothing.
package com.c.a.a;

import android.os.SystemClock;
import android.view.View;

public final class a_2 {
    private final View view;
    private final String adId;
    private long visibleSince = -1;
    private long visibleMs;

    public a_2(View view, String adId) {
        this.view = view;
        this.adId = adId;
    }

    /** The ad's view is on screen. */
    public void startTracking() {
        if (visibleSince < 0) {
            visibleSince = SystemClock.elapsedRealtime();
        }
    }

    /** The ad's view left the screen. */
    public void stopTracking() {
        if (visibleSince >= 0) {
            visibleMs += SystemClock.elapsedRealtime() - visibleSince;
            visibleSince = -1;
        }
    }

    public boolean isTracking() {
        return visibleSince >= 0;
    }

    @Override
    public String toString() {
        return "ad " + adId + " on " + view.getClass().getSimpleName() + ", visible " + visibleMs + " ms";
    }
}
