// Stand-in: scrambled name for the Facebook SDK's com.facebook.internal.FragmentWrapper (stood in: Facebook's
// sign-in service can't be reached from here): the fragment that a login is started from.
package com.facebook.c;

import android.support.v4.app.Fragment;

public final class j {
    final Fragment fragment;

    public j(Fragment fragment) {
        this.fragment = fragment;
    }
}
