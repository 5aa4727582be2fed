// Stand-in for the Adjust SDK's com.adjust.sdk.AdjustConfig (stood in: Adjust's attribution service can't be
// reached from here): the app token and environment that Adjust.onCreate takes.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    final Context context;
    final String appToken;
    final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appToken = appToken;
        this.environment = environment;
    }
}
