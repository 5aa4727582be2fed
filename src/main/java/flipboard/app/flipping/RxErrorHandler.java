package flipboard.app.flipping;

import rx.functions.Action1;
import rx.plugins.RxJavaHooks;

/**
 * Catches the errors of Rx chains that reach no onError. They go to {@link #handler} once the app
 * has set one (FlipboardApplication does at start), and are printed before that.
 */
public final class RxErrorHandler {
    public static Action1<Throwable> handler;

    static {
        RxJavaHooks.setOnError(new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Action1<Throwable> current = handler;
                if (current != null) {
                    current.call(throwable);
                } else {
                    throwable.printStackTrace();
                }
            }
        });
    }
}
