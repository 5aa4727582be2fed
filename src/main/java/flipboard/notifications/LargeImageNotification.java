package flipboard.notifications;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import rx.Observable;

/**
 * A push whose large image shows under its text when expanded (big picture); while the image
 * cannot be had it shows as text alone. A tap opens its link.
 */
public class LargeImageNotification extends SmallImageNotification {

    public LargeImageNotification(int id, String title, String text, String actionURL, String largeImageUrl, long dateSent, Bundle usageValues) {
        super(id, title, text, actionURL, largeImageUrl, dateSent, usageValues);
    }

    @Override
    protected Observable<Notification> buildNotification(final Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        return loadImage(context, imageUrl, width).map((Bitmap image) -> {
            NotificationCompat.Builder builder = builder(context);
            if (image != null) {
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(text));
            } else {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            }
            return builder.build();
        });
    }
}
