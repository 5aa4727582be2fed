// Stand-in: scrambled name for the Twitter SDK's AuthHandler (not served): begin(activity) starts an
// authorization, a(requestCode, resultCode, data) = handleOnActivityResult.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

public abstract class a_2 {
    final Object config;
    final i.b_2 callback;
    final int requestCode;

    a_2(Object config, i.b_2 callback, int requestCode) {
        this.config = config;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    abstract boolean begin(Activity activity);

    public boolean a(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(OAuthActivity.EXTRA_TOKEN) != null) {
            callback.success(new com.twitter.sdk.android.core.TwitterSession(data.getLongExtra(OAuthActivity.EXTRA_USER_ID, 0L),
                    data.getStringExtra(OAuthActivity.EXTRA_SCREEN_NAME), data.getStringExtra(OAuthActivity.EXTRA_TOKEN),
                    data.getStringExtra(OAuthActivity.EXTRA_SECRET)));
        } else {
            callback.a(new com.twitter.sdk.android.core.n("Authorize canceled."));
        }
        return true;
    }
}
