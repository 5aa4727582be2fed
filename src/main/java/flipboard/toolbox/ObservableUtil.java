package flipboard.toolbox;

import e.f_2;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Puts observables on the app's threads: work on the IO pool, results on the main thread.
 */
public class ObservableUtil {

    /** Subscribes on the IO pool; results come on that pool too, unless a later step moves them. */
    public static <T> f_2<T> ioOnly(Observable<T> observable) {
        return f_2.wrap(observable.subscribeOn(Schedulers.io()));
    }

    public static <T> f_2<T> schedule(Observable<T> observable) { return ioOnly(observable); }

    public static <T> f_2<T> subscribeOnIo(Observable<T> observable) { return ioOnly(observable); }

    /** A request, made ready to subscribe to: it runs on the IO pool. */
    public static <T> f_2<T> prepare(Observable<T> request) { return ioOnly(request); }

    /** The observable under the scrambled name, to chain the app's steps on it. */
    public static <T> f_2<T> wrap(Observable<T> observable) { return f_2.wrap(observable); }

    /** Whether the list holds anything (false for null). */
    public static boolean isNotEmpty(java.util.Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /** Subscribes on the IO pool and delivers the results on the main thread. */
    public static <T> f_2<T> ioToMain(Observable<T> observable) {
        return observeOnMain(ioOnly(observable));
    }

    public static <T> f_2<T> observeOnMain(Observable<T> observable) {
        return f_2.wrap(observable.observeOn(AndroidSchedulers.mainThread()));
    }

    public static <T> f_2<T> mainThread(Observable<T> observable) { return observeOnMain(observable); }

    /** Observed on the main thread, for the views. */
    public static <T> f_2<T> forUi(Observable<T> observable) { return observeOnMain(observable); }

    public static <T> f_2<T> ioThread(Observable<T> observable) { return ioOnly(observable); }

    /** A request on the IO pool, its answer on the main thread ({@link #ioToMain}). */
    public static <T> f_2<T> applySchedulers(Observable<T> observable) { return ioToMain(observable); }
}
