package flipboard.util;

import android.view.View;

import flipboard.model.Ad;
import flipboard.service.AdMetrics;
import flipboard.service.Section;

/**
 * Measures how long an ad's view is on screen through the ad-viewability SDK: one tracker session
 * per view, started when the view shows and stopped when it hides. Callers keep the session it
 * returns and pass it back on the next change.
 */
public final class AdViewabilityTracker {

    private AdViewabilityTracker() {
    }

    /**
     * The view of the ad became visible or hidden; timeInPreviousState is how long it was in the
     * other state (0 the first time). Returns the view's session, or the one given when there is no ad.
     */
    public static com.c.a.a.a_2 track(View view, com.c.a.a.a_2 tracker, Ad ad, boolean visible, Section section, long timeInPreviousState, String navFrom) {
        if (ad == null) {
            return tracker;
        }
        if (tracker == null) {
            tracker = new com.c.a.a.a_2(view, String.valueOf(ad.ad_id));
        }
        if (visible) {
            tracker.startTracking();
        } else {
            tracker.stopTracking();
        }
        AdMetrics.log.debug("viewability %s: %s after %d ms in %s (%s)", visible ? "shown" : "hidden", tracker, timeInPreviousState,
                section != null ? section.getRemoteId() : null, navFrom);
        return tracker;
    }

    /** Second name of {@link #track}. */
    public static com.c.a.a.a_2 update(View view, com.c.a.a.a_2 tracker, Ad ad, boolean visible, Section section, long timeInPreviousState, String navFrom) {
        return track(view, tracker, ad, visible, section, timeInPreviousState, navFrom);
    }
}
