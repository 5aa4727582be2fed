package flipboard.gui.notifications;

import flipboard.model.FeedItem;

/**
 * One row of the notification lists: type 0 a notification (its feed item), 1 a header (its
 * title), 2 the row that loads more, 3 the link to the shared-with-you section.
 */
final class NotificationItem {
    final int type;
    final FeedItem item;
    String title;

    NotificationItem(int type, FeedItem item) {
        this.type = type;
        this.item = item;
    }

    static NotificationItem fromFeedItem(FeedItem item) {
        return new NotificationItem(0, item);
    }
}
