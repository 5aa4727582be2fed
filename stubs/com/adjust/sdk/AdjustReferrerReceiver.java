// Stand-in for the Adjust SDK's install-referrer receiver (stood in: Adjust's attribution service can't be
// reached from here): it logs the referrer it is handed; no attribution request is made.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Adjust", "install referrer: " + intent.getStringExtra("referrer"));
    }
}
