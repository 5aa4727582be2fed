// Stand-in: scrambled name for RxJava 1's Subscriber, extending the served rx.Subscriber (the scrambled
// operator interface f_2.b_2 takes and returns this type).
package e;

import rx.Subscriber;

public abstract class l<T> extends Subscriber<T> {

    protected l() {
        super();
    }

    /** Shares the subscriptions (and the backpressure) of the given subscriber, as rx.Subscriber(Subscriber). */
    protected l(Subscriber<?> subscriber) {
        super(subscriber);
    }

    /**
     * Stand-in plumbing, no scrambled member: the served Subscriber under this name (itself when it
     * already is one), passing every call on to it, so that subscribers made by the served library join
     * scrambled operators.
     */
    public static <T> l<T> wrap(final Subscriber<T> subscriber) {
        if (subscriber instanceof l) {
            return (l<T>) subscriber;
        }
        return new l<T>(subscriber) {
            @Override
            public void onStart() {
                subscriber.onStart();
            }

            @Override
            public void onNext(T value) {
                subscriber.onNext(value);
            }

            @Override
            public void onError(Throwable error) {
                subscriber.onError(error);
            }

            @Override
            public void onCompleted() {
                subscriber.onCompleted();
            }
        };
    }
}
