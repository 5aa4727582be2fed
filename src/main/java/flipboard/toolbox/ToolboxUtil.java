package flipboard.toolbox;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;

public class ToolboxUtil {

    /** An observable whose items the source hands to the emitter it is given on each subscription. */
    public static <T> Observable<T> fromEmitter(Emitter.BackpressureMode backpressureMode, final Action1<? super Emitter<T>> source) {
        return Observable.create((Action1<Emitter<T>>) source::call, backpressureMode);
    }

    /** A request: it runs on the IO pool. */
    public static <T> Observable<T> prepare(Observable<T> request) { return ObservableUtil.ioOnly(request); }

    /** A stream of items for the app: produced on the IO pool, delivered on the main thread. */
    public static <T> Observable<T> prepareStream(Observable<T> stream) { return ObservableUtil.ioToMain(stream); }

    public static boolean textEquals(String text, String other, boolean ignoreCase) {
        return text != null && (ignoreCase ? text.equalsIgnoreCase(other) : text.equals(other));
    }
}
