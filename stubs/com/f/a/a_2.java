// Scrambled name for LeakCanary's com.squareup.leakcanary.RefWatcher (final, so wrapped), over its served
// no-op build: a is RefWatcher.DISABLED, and a(object) = watch(object), which the disabled watcher ignores.
package com.f.a;

import com.squareup.leakcanary.RefWatcher;

public final class a_2 {
    /** RefWatcher.DISABLED. */
    public static final a_2 a = new a_2(RefWatcher.DISABLED);

    private final RefWatcher real;

    private a_2(RefWatcher real) {
        this.real = real;
    }

    /** watch(object). */
    public void a(Object object) {
        real.watch(object);
    }
}
