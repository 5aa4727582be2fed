// Stand-in for Google Analytics' campaign receiver (Play services, not served): it logs the install referrer's
// campaign it is handed; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("CampaignTracking", "campaign referrer: " + intent.getStringExtra("referrer"));
    }
}
