// Stand-in: scrambled name for RxJava 1's rx.Emitter (its Observer and Emitter members keep their
// names); nested a_2 is Emitter.BackpressureMode.
package e;

import rx.Emitter;
import rx.Subscription;
import rx.functions.Cancellable;

public interface d_2<T> extends Emitter<T> {

    /** Emitter.BackpressureMode, under the same constant names. */
    enum a_2 {
        NONE(Emitter.BackpressureMode.NONE),
        ERROR(Emitter.BackpressureMode.ERROR),
        BUFFER(Emitter.BackpressureMode.BUFFER),
        DROP(Emitter.BackpressureMode.DROP),
        LATEST(Emitter.BackpressureMode.LATEST);

        final Emitter.BackpressureMode real;

        a_2(Emitter.BackpressureMode real) {
            this.real = real;
        }
    }

    /** Stand-in plumbing: the served emitter under this name (used by f_2's create). */
    static <T> d_2<T> of(final Emitter<T> emitter) {
        return new d_2<T>() {
            @Override
            public void onNext(T value) {
                emitter.onNext(value);
            }

            @Override
            public void onError(Throwable error) {
                emitter.onError(error);
            }

            @Override
            public void onCompleted() {
                emitter.onCompleted();
            }

            @Override
            public void setSubscription(Subscription subscription) {
                emitter.setSubscription(subscription);
            }

            @Override
            public void setCancellation(Cancellable cancellable) {
                emitter.setCancellation(cancellable);
            }

            @Override
            public long requested() {
                return emitter.requested();
            }
        };
    }
}
