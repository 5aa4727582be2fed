// Stand-in: scrambled name for HockeySDK's net.hockeyapp.android.ExceptionHandler (served, 4.1.3).
package net.hockeyapp.android;

public class d_2 {

    /** saveException(Throwable, Thread, CrashManagerListener): keeps a non-fatal report for the next upload. */
    public static void a(Throwable exception, Thread thread, CrashManagerListener listener) {
        ExceptionHandler.saveException(exception, thread, listener);
    }
}
