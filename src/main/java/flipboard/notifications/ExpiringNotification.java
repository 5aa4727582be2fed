package flipboard.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import rx.Observable;

/**
 * A notification that is only good until a time (ms since 1970): one already expired is not
 * shown, and one shown is taken down (ClearNotificationReceiver) when it expires.
 */
public class ExpiringNotification extends Notification2 {
    final Notification2 notification;
    final long expireAt;

    public ExpiringNotification(Notification2 notification, long expireAt) {
        super(notification.id);
        this.notification = notification;
        this.expireAt = expireAt;
    }

    @Override
    protected Observable<Notification> buildNotification(Context context) {
        if (System.currentTimeMillis() >= expireAt) {
            log.info("notification %d expired at %d, not shown", id, expireAt);
            return rx.Observable.<Notification>empty();
        }
        Intent expire = new Intent(context, ClearNotificationReceiver.class);
        expire.putExtra("extra_clear_id", id);
        PendingIntent pending = PendingIntent.getBroadcast(context, id, expire, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, expireAt, pending);
        return notification.buildNotification(context);
    }
}
