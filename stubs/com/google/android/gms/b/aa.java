// Stand-in: scrambled name for Google Play services' lifecycle wrapper of a FragmentActivity (not
// served), that an auto-managed GoogleApiClient is tied to.
package com.google.android.gms.b;

import android.support.v4.app.FragmentActivity;

public final class aa {
    public final FragmentActivity activity;

    public aa(FragmentActivity activity) {
        this.activity = activity;
    }
}
