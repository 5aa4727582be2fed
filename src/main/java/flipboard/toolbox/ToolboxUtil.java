package flipboard.toolbox;

import e.d_2;
import e.f_2;
import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;

public class ToolboxUtil {

    /** An observable whose items the source hands to the emitter it is given on each subscription. */
    public static <T> f_2<T> fromEmitter(d_2.a_2 backpressureMode, final Action1<? super Emitter<T>> source) {
        return f_2.a((Action1<d_2<T>>) source::call, backpressureMode);
    }

    /** A request: it runs on the IO pool. */
    public static <T> f_2<T> prepare(Observable<T> request) { return ObservableUtil.ioOnly(request); }

    /** A stream of items for the app: produced on the IO pool, delivered on the main thread. */
    public static <T> f_2<T> prepareStream(Observable<T> stream) { return ObservableUtil.ioToMain(stream); }

    public static boolean textEquals(String text, String other, boolean ignoreCase) {
        return text != null && (ignoreCase ? text.equalsIgnoreCase(other) : text.equals(other));
    }
}
