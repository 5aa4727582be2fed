/*
 * Turns the pushes stacked under one notification id into a single inbox-style notification.
 * Construction stores the texts; buildNotification first loads the optional sender picture, then
 * builds the notification from it. Notification2.show posts the result, replacing any notification
 * already under the same id.
 */
package flipboard.notifications;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import flipboard.app.R;

import java.util.List;
import rx.Observable;

/**
 * The pushes stacked under one id (such as everyone who followed the user): the summary text, and
 * one line per push when expanded. The image, when given, is the only sender's picture. A tap
 * opens the link.
 */
public class GroupedNotification extends Notification2 {
    final String actionURL;
    final String imageUrl;
    final String text;
    final List<String> lines;
    final Bundle usageValues;

    /**
     * lines must not be null, since building iterates it and counts it. Each entry becomes one
     * expanded row, in the order given.
     */
    public GroupedNotification(int id, String actionURL, String imageURL, String text, List<String> lines, Bundle usageValues) {
        super(id);
        this.actionURL = actionURL;
        this.imageUrl = imageURL;
        this.text = text;
        this.lines = lines;
        this.usageValues = usageValues;
    }

    /**
     * With no image URL, loadImage emits one null bitmap, so no large icon is set.
     */
    public GroupedNotification(int id, String actionURL, String text, List<String> lines, Bundle usageValues) {
        this(id, actionURL, null, text, lines, usageValues);
    }

    @Override
    protected Observable<Notification> buildNotification(final Context context) {
        // The picture is resized to a square the width of the system's large notification icon.
        int size = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        return loadImage(context, imageUrl, size).map((Bitmap image) -> {
            String title = context.getString(R.string.flipboard_app_title);
            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle().setBigContentTitle(title).setSummaryText(text);
            for (String line : lines) {
                inbox.addLine(line);
            }
            // The badge number is the number of lines, so three stacked pushes show 3.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.flipboard_status_bar)
                    .setColor(ContextCompat.getColor(context, R.color.brand_red))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setNumber(lines.size())
                    .setAutoCancel(true)
                    .setStyle(inbox)
                    .setContentIntent(linkIntent(context, actionURL, usageValues));
            // The image is null when there is no URL, or when loading failed or took longer than
            // 10 seconds.
            if (image != null) {
                builder.setLargeIcon(image);
            }
            return builder.build();
        });
    }
}
