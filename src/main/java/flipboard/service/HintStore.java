package flipboard.service;

import android.content.SharedPreferences;

/**
 * Remembers which one-time hints the user has seen (preferences "hints"), so that each shows once.
 */
public class HintStore {
    private static HintStore instance;
    private final SharedPreferences prefs;

    private HintStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static synchronized HintStore getInstance() {
        if (instance == null) {
            instance = new HintStore(FlipboardManager.instance.getAppContext().getSharedPreferences("hints", 0));
        }
        return instance;
    }

    public boolean hasShown(String hint) {
        return prefs.getBoolean(hint, false);
    }

    /** Whether the hint is still to be shown. */
    public boolean shouldShow(String hint) {
        return !hasShown(hint);
    }

    /** Whether the store holds the hint as shown (hasShown). */
    public boolean contains(String hint) {
        return hasShown(hint);
    }

    public void markShown(String hint) {
        prefs.edit().putBoolean(hint, true).apply();
    }
}
