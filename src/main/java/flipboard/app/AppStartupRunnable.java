package flipboard.app;

import android.os.Debug;

/**
 * Ends the start-up method trace that AppInfo begins when AppInfo.startTracing is on;
 * FlipboardApplication posts it ten seconds after start.
 */
public final class AppStartupRunnable implements Runnable {
    private static final AppStartupRunnable instance = new AppStartupRunnable();

    public static AppStartupRunnable getInstance() {
        return instance;
    }

    @Override
    public void run() {
        Debug.stopMethodTracing();
    }
}
