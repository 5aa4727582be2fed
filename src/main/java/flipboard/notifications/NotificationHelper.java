package flipboard.notifications;

import android.content.Context;

import flipboard.app.R;
import flipboard.model.NotificationMessage;
import flipboard.toolbox.persist.MemoryBackedPersister;
import flipboard.toolbox.usage.UsageEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * What the push notifications share: the store of the pushes stacked under each notification id,
 * their texts, and the usage events of pushes that were not shown or were stacked.
 */
public final class NotificationHelper {
    /** The pushes shown under each stacking notification id, by {@link #getStorageKey}. */
    public static final MemoryBackedPersister storage = new MemoryBackedPersister("notifications");

    private NotificationHelper() {
    }

    public static MemoryBackedPersister getStorage() {
        return storage;
    }

    public static String getStorageKey(int notificationId) {
        return "notification_" + notificationId;
    }

    /** The notification went (tapped, dismissed or expired): it is taken down and its stack forgotten. */
    public static void dismissNotification(Context context, int notificationId) {
        if (notificationId < 0) {
            return;
        }
        Notification2.cancel(context, notificationId);
        storage.remove(getStorageKey(notificationId));
    }

    /** A push that arrived and was not shown, and why (muted, no message, bad uid). */
    public static void trackNotDisplayed(String reason, String url, String usageType) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "not_displayed")
                .set("reason", reason)
                .set(UsageEvent.CommonEventData.url, url)
                .set(UsageEvent.CommonEventData.type, usageType)
                .submit();
    }

    /** A push stacked onto others of its group: count is how many the stack holds now. */
    public static void trackGrouped(int count, String groupType) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "grouped")
                .set(UsageEvent.CommonEventData.number_items, count)
                .set(UsageEvent.CommonEventData.type, groupType)
                .submit();
    }

    /**
     * The text of a stack: the newest push's text, and with more than one how many others there
     * are ("Ada is now following you and 2 more").
     */
    public static String buildText(Context context, int notificationId, List<NotificationMessage> messages) {
        String newest = messages.get(messages.size() - 1).getContentText(context);
        if (messages.size() == 1) {
            return newest;
        }
        return context.getString(R.string.notification_grouped_text, newest, messages.size() - 1);
    }

    /** One line per push of the stack, newest first. */
    public static List<String> buildLines(Context context, List<NotificationMessage> messages) {
        List<String> lines = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            lines.add(messages.get(i).getContentText(context));
        }
        return lines;
    }
}
