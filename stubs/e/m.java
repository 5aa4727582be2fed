// Stand-in: scrambled name for RxJava 1's Subscription (rx.Subscription), the type that the static
// subscribe (f_2.a(Subscriber, Observable)) gives.
package e;

import rx.Subscription;

public interface m extends Subscription {

    /** Stand-in plumbing, no scrambled member: the served subscription under this name. */
    static m of(final Subscription subscription) {
        if (subscription instanceof m) {
            return (m) subscription;
        }
        return new m() {
            @Override
            public void unsubscribe() {
                subscription.unsubscribe();
            }

            @Override
            public boolean isUnsubscribed() {
                return subscription.isUnsubscribed();
            }
        };
    }
}
