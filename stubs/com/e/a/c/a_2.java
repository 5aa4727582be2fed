// Stand-in: scrambled name for the snackbar library's ActionClickListener
// (com.nispok.snackbar.listeners.ActionClickListener); a() = onActionClicked, without the snackbar.
package com.e.a.c;

public interface a_2 {
    void a();
}
