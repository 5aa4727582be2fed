package flipboard.toolbox.events;

import flipboard.util.Log2;
import rx.Subscriber;

/**
 * A subscriber that ignores what it is not told to handle: override the callbacks you need. An
 * error that no override handles is logged rather than thrown.
 */
public class DefaultSubscriber<T> extends Subscriber<T> {

    @Override
    public void onNext(T value) {
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        Log2.main.warning(e);
    }
}
