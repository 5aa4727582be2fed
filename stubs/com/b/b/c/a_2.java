// Stand-in: scrambled name for RxBinding's com.jakewharton.rxbinding.widget.RxTextView, delegating to the
// served one.
package com.b.b.c;

import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxTextView;

import e.f_2;

public final class a_2 {
    private a_2() {
    }

    /** textChanges(TextView): the text now, then the text after each change. */
    public static f_2<CharSequence> a(TextView view) {
        return f_2.wrap(RxTextView.textChanges(view));
    }
}
