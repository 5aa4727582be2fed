// Stand-in for Account Kit's phone login screen (not served); a_2 is its ResponseType, b_2 its TitleType.
// It answers at once for one local made-up account with a token made up on the device. No network.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AccountKitActivity extends Activity {
    public enum a_2 {
        TOKEN
    }

    public enum b_2 {
        APP_NAME
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("account_kit_log_in_result",
                new com.facebook.accountkit.e_2("local-facebookaccountkit-token-400000000000001", null, false)));
        finish();
    }
}
