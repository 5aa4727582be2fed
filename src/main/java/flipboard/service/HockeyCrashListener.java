package flipboard.service;

import net.hockeyapp.android.CrashManagerListener;

/**
 * What goes with a crash report to the crash reporter (HockeyApp): a description of the state the
 * app was in, empty unless a caller overrides {@link #getDescription()}.
 */
public class HockeyCrashListener extends CrashManagerListener {
}
