// Stand-in: scrambled name for RxBinding's com.jakewharton.rxbinding.view.RxView (not served).
package com.b.b.b;

import android.view.View;

import e.f_2;
import rx.Subscriber;
import rx.subscriptions.Subscriptions;

public final class a_2 {
    private a_2() {
    }

    /**
     * layoutChanges(View): emits the view at each of its layouts, until unsubscribed, when the
     * listener is removed again.
     */
    public static f_2<Object> a(final View view) {
        return f_2.a(new f_2.a_2<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                final View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(v);
                        }
                    }
                };
                view.addOnLayoutChangeListener(listener);
                subscriber.add(Subscriptions.create(() -> view.removeOnLayoutChangeListener(listener)));
            }
        });
    }
}
