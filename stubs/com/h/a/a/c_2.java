// Stand-in: scrambled name for RxLifecycle-Android's com.trello.rxlifecycle.android.RxLifecycleAndroid,
// delegating to the served one; its transformer comes as the scrambled f_2.c_2.
package com.h.a.a;

import android.view.View;

import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import e.f_2;

public final class c_2 {
    private c_2() {
    }

    /** bindView(View): the stream ends when the view is detached from its window. */
    public static <T> f_2.c_2<T, T> a(final View view) {
        return new f_2.c_2<T, T>() {
            @Override
            public f_2<T> a(f_2<T> source) {
                return f_2.wrap(source.compose(RxLifecycleAndroid.<T>bindView(view)));
            }
        };
    }
}
