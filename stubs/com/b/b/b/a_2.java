// Stand-in: scrambled name for RxBinding's com.jakewharton.rxbinding.view.RxView, delegating to the
// served one.
package com.b.b.b;

import android.view.View;

import com.jakewharton.rxbinding.view.RxView;

import e.f_2;

public final class a_2 {
    private a_2() {
    }

    /** layoutChanges(View): an event at each layout of the view (its callers wait for a size). */
    public static f_2<Void> a(View view) {
        return f_2.wrap(RxView.layoutChanges(view));
    }
}
