package flipboard.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.squareup.picasso.Picasso;
import flipboard.util.Log2;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * A notification of the app's in the status bar, under its id: subclasses build it (their images
 * may load first), {@link #show} posts it. Ids 0 to 5 belong to fixed kinds (pushes that stack, the
 * audio controls, the first-launch reminder); other pushes take {@link #nextId}.
 */
public abstract class Notification2 {
    protected static final Log2 log = Log2.create("notifications");
    /** The activity that opens the links of the notifications (push taps). */
    static final String URL_HANDLER = "flipboard.service.FlipboardUrlHandler";

    public static int nextId = 100;

    public final int id;
    /** Sent when the user dismisses the notification, if set. */
    public PendingIntent deleteIntent;

    protected Notification2(int id) {
        this.id = id;
    }

    protected abstract Observable<Notification> buildNotification(Context context);

    /** Builds the notification and posts it under its id (replacing one shown under the same id). */
    public void show(final Context context) {
        buildNotification(context).subscribe(notification -> {
            if (deleteIntent != null) {
                notification.deleteIntent = deleteIntent;
            }
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
            log.info("showing notification %d", id);
        }, error -> log.warning("notification %d not shown: %s", id, error));
    }

    public static void cancel(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * What a tap opens: the link in the app's URL handler, which hears of the tap with the usage
     * values and this notification's id.
     */
    protected PendingIntent linkIntent(Context context, String actionURL, Bundle usageValues) {
        Intent intent = new Intent(Intent.ACTION_VIEW, actionURL != null ? Uri.parse(actionURL) : null);
        intent.setComponent(new ComponentName(context.getPackageName(), URL_HANDLER));
        intent.putExtra("extra_notification_usage", usageValues);
        intent.putExtra("extra_notification_id", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The image at the url, at most size pixels square, loaded in the background; null when there
     * is no url or it does not load within 10 seconds.
     */
    protected static Observable<Bitmap> loadImage(final Context context, final String url, final int size) {
        if (url == null) {
            return Observable.just((Bitmap) null);
        }
        flipboard.util.ImageManager.with(context); // makes the app's image loader the shared one (before any other use of it)
        return Observable.fromCallable(() -> Picasso.get().load(url).resize(size, size).get())
                .subscribeOn(Schedulers.io())
                .timeout(10, TimeUnit.SECONDS)
                .onErrorReturn(error -> {
                    log.warning("notification image %s not loaded: %s", url, error);
                    return null;
                });
    }
}
