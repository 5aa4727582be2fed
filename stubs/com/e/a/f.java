// Stand-in: scrambled name for the snackbar library's Snackbar (served as com.nispok.snackbar.Snackbar,
// whose constructor is private), delegating to it. Callers build it with the scrambled builder
// members and set some options as fields, which the scrambled SnackbarManager.show (com.e.a.h.a)
// hands to the real snackbar before showing it: a = duration, g_3 = text typeface, h = action label
// typeface, e = action click listener, f_3 = event listener, j = swipe to dismiss.
package com.e.a;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.AbsListView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.EventListener;

public final class f {
    /** SnackbarDuration. */
    public enum a_2 {
        LENGTH_SHORT, LENGTH_LONG, LENGTH_INDEFINITE
    }

    final Snackbar real;
    public a_2 a = a_2.LENGTH_LONG;
    public Typeface g_3;
    public Typeface h;
    public com.e.a.c.a_2 e;
    public EventListener f_3;
    public boolean j = true;

    private f(Snackbar real) {
        this.real = real;
    }

    /** with(Context). */
    public static f a(Context context) {
        return new f(Snackbar.with(context));
    }

    /** A builder step whose constant argument the optimizer removed: the library's default stays. */
    public f a() {
        return this;
    }

    /** A builder step whose constant argument the optimizer removed: the library's default stays. */
    public f b() {
        return this;
    }

    /** text(int). */
    public f a(int resId) {
        real.text(resId);
        return this;
    }

    /** actionLabel(int). */
    public f b(int resId) {
        real.actionLabel(resId);
        return this;
    }

    /** actionColorResource(int). */
    public f c(int colorResId) {
        real.actionColorResource(colorResId);
        return this;
    }

    /** attachToAbsListView(AbsListView). */
    public f a(AbsListView listView) {
        real.attachToAbsListView(listView);
        return this;
    }
}
