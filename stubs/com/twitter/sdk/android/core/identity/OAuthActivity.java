// Stand-in for the Twitter SDK's web sign-in screen (not served). It answers at once for the one local
// made-up account with a token made up on the device (the stand-in server accepts its form). No network.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OAuthActivity extends Activity {
    static final String EXTRA_TOKEN = "tk";
    static final String EXTRA_SECRET = "ts";
    static final String EXTRA_SCREEN_NAME = "screen_name";
    static final String EXTRA_USER_ID = "user_id";
    static final long LOCAL_USER_ID = 300000000000001L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_TOKEN, "local-twitter-token-" + LOCAL_USER_ID)
                .putExtra(EXTRA_SECRET, "local-twitter-secret-" + LOCAL_USER_ID)
                .putExtra(EXTRA_SCREEN_NAME, "localuser")
                .putExtra(EXTRA_USER_ID, LOCAL_USER_ID));
        finish();
    }
}
