// Stand-in: scrambled name for the snackbar library's SnackbarManager (com.nispok.snackbar.SnackbarManager):
// a(f) = show(Snackbar), after handing the options set as fields on com.e.a.f to the real snackbar.
package com.e.a;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;

public final class h {
    private h() {
    }

    public static void a(f snackbar) {
        snackbar.real.duration(Snackbar.SnackbarDuration.valueOf(snackbar.a.name())).swipeToDismiss(snackbar.j);
        if (snackbar.g_3 != null) {
            snackbar.real.textTypeface(snackbar.g_3);
        }
        if (snackbar.h != null) {
            snackbar.real.actionLabelTypeface(snackbar.h);
        }
        final com.e.a.c.a_2 listener = snackbar.e;
        if (listener != null) {
            snackbar.real.actionListener(new ActionClickListener() {
                @Override
                public void onActionClicked(Snackbar s) {
                    listener.a();
                }
            });
        }
        if (snackbar.f_3 != null) {
            snackbar.real.eventListener(snackbar.f_3);
        }
        SnackbarManager.show(snackbar.real);
    }
}
