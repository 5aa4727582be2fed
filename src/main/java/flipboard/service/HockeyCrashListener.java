package flipboard.service;

import net.hockeyapp.android.CrashManagerListener;

/**
 * What goes with a crash report to the crash reporter (HockeyApp): a description of the state the
 * app was in, empty unless a caller overrides {@link #a()}.
 */
public class HockeyCrashListener extends CrashManagerListener {

    /** The description sent with the report (the listener's getDescription()). */
    public String a() {
        return null;
    }

    @Override
    public String getDescription() {
        return a();
    }
}
