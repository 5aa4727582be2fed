/*
 * Builds an Android notification for a push with a title, text, link, sent time and small image
 * URL. buildNotification loads the image at the platform's large-icon width, then builds from the
 * shared builder with expanded text, adding the image as the large icon when one arrives. The
 * result comes as an Observable, so the notification exists only once the image load emits.
 */
package flipboard.notifications;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import flipboard.app.R;
import rx.Observable;

/**
 * A push with a title and text, and the small image (such as the sender's picture) beside them;
 * a tap opens its link.
 */
public class SmallImageNotification extends Notification2 {
    final String title;
    final String text;
    final String actionURL;
    final String imageUrl;
    /**
     * A value of 0 or less makes the notification's time the moment it is built.
     */
    final long dateSent;
    /**
     * Passed with actionURL to linkIntent, which makes the intent a tap fires.
     */
    final Bundle usageValues;

    public SmallImageNotification(int id, String title, String text, String actionURL, String smallImageUrl, long dateSent, Bundle usageValues) {
        super(id);
        this.title = title;
        this.text = text;
        this.actionURL = actionURL;
        this.imageUrl = smallImageUrl;
        this.dateSent = dateSent;
        this.usageValues = usageValues;
    }

    /** The builder with what every push has: icon, colour, title, text, time and link. */
    NotificationCompat.Builder builder(Context context) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.flipboard_status_bar)
                .setColor(ContextCompat.getColor(context, R.color.brand_red))
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(dateSent > 0 ? dateSent : System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(linkIntent(context, actionURL, usageValues));
    }

    @Override
    protected Observable<Notification> buildNotification(final Context context) {
        int size = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        return loadImage(context, imageUrl, size).map((Bitmap image) -> {
            // BigTextStyle shows the whole text when expanded, not just the single collapsed line.
            NotificationCompat.Builder builder = builder(context).setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            // With no bitmap from loadImage, the notification is still built, just without a large
            // icon.
            if (image != null) {
                builder.setLargeIcon(image);
            }
            return builder.build();
        });
    }
}
