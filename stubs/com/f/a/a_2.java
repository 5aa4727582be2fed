// Stand-in: scrambled name for LeakCanary's com.squareup.leakcanary.RefWatcher (not served). Leak
// watching is off in this build: a is RefWatcher.DISABLED, and a() watches nothing.
package com.f.a;

public final class a_2 {
    /** RefWatcher.DISABLED. */
    public static final a_2 a = new a_2();

    private a_2() {
    }

    /** Watching with the disabled watcher: nothing to do. */
    public static void a() {
    }
}
