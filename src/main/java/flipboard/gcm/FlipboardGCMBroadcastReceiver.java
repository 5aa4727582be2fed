package flipboard.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Receives the GCM broadcasts (registration and push messages) and hands them to
 * {@link FlipboardGCMIntentService}, which is not under the library's default name.
 */
public class FlipboardGCMBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return FlipboardGCMIntentService.class.getName();
    }
}
