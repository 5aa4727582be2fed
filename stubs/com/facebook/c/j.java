// Stand-in: scrambled name for the Facebook SDK's com.facebook.internal.FragmentWrapper (not served):
// the fragment that a login is started from.
package com.facebook.c;

import android.support.v4.app.Fragment;

public final class j {
    final Fragment fragment;

    public j(Fragment fragment) {
        this.fragment = fragment;
    }
}
