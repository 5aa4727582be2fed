// Stand-in: scrambled name for RxAndroid's rx.android.schedulers.AndroidSchedulers (not served), as a
// scheduler that posts its work to the main looper.
package e.a.b;

import android.os.Handler;
import android.os.Looper;
import rx.Scheduler;
import rx.schedulers.Schedulers;

public final class a_2 {
    private static final Scheduler MAIN_THREAD =
            Schedulers.from(runnable -> new Handler(Looper.getMainLooper()).post(runnable));

    private a_2() {
    }

    /** AndroidSchedulers.mainThread(). */
    public static Scheduler a() {
        return MAIN_THREAD;
    }
}
