// Stand-in: scrambled name for the Twitter SDK's OAuthHandler (not served): authorizes through the
// stand-in web sign-in screen (OAuthActivity).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

public final class d_2 extends a_2 {
    public d_2(Object config, i.b_2 callback, int requestCode) {
        super(config, callback, requestCode);
    }

    @Override
    boolean begin(Activity activity) {
        activity.startActivityForResult(new Intent(activity, OAuthActivity.class), requestCode);
        return true;
    }
}
