// Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver (not served): the
// receiver of the system's GCM broadcasts, which hands each to the app's GCM intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        GCMBaseIntentService.runIntentInService(context, intent, getGCMIntentServiceClassName(context));
    }

    /** The intent service that handles the messages: by default &lt;package&gt;.GCMIntentService. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
