// Stand-in: scrambled name for RxJava 1's rx.schedulers.Schedulers.
package e.h;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public final class a_2 {
    private a_2() {
    }

    /** Schedulers.computation(). */
    public static Scheduler a() {
        return Schedulers.computation();
    }

    /** Schedulers.io(). */
    public static Scheduler b() {
        return Schedulers.io();
    }
}
