package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears that a notification went (the user dismissed it, or it expired): it is taken down and
 * the pushes stacked under its id are forgotten, so the next push starts a new stack.
 */
public class ClearNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("extra_clear_id", -1);
        if (id >= 0) {
            NotificationHelper.dismissNotification(context, id);
        }
    }
}
