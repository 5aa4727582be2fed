package flipboard.toolbox;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Puts observables on the app's threads: work on the IO pool, results on the main thread.
 */
public class ObservableUtil {

    /** Subscribes on the IO pool; results come on that pool too, unless a later step moves them. */
    public static <T> Observable<T> ioOnly(Observable<T> observable) {
        return observable.subscribeOn(Schedulers.io());
    }

    public static <T> Observable<T> schedule(Observable<T> observable) { return ioOnly(observable); }

    public static <T> Observable<T> subscribeOnIo(Observable<T> observable) { return ioOnly(observable); }

    /** A request, made ready to subscribe to: it runs on the IO pool. */
    public static <T> Observable<T> prepare(Observable<T> request) { return ioOnly(request); }

    /** Whether the list holds anything (false for null). */
    public static boolean isNotEmpty(java.util.Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /** Subscribes on the IO pool and delivers the results on the main thread. */
    public static <T> Observable<T> ioToMain(Observable<T> observable) {
        return observeOnMain(ioOnly(observable));
    }

    public static <T> Observable<T> observeOnMain(Observable<T> observable) {
        return observable.observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> Observable<T> mainThread(Observable<T> observable) { return observeOnMain(observable); }

    /** Observed on the main thread, for the views. */
    public static <T> Observable<T> forUi(Observable<T> observable) { return observeOnMain(observable); }

    public static <T> Observable<T> ioThread(Observable<T> observable) { return ioOnly(observable); }

    /** A request on the IO pool, its answer on the main thread ({@link #ioToMain}). */
    public static <T> Observable<T> applySchedulers(Observable<T> observable) { return ioToMain(observable); }
}
