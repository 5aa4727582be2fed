// Stand-in: scrambled name for RxAndroid's rx.android.schedulers.AndroidSchedulers, delegating to the
// served one.
package e.a.b;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;

public final class a_2 {
    private a_2() {
    }

    /** mainThread(). */
    public static Scheduler a() {
        return AndroidSchedulers.mainThread();
    }
}
