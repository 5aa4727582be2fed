package flipboard.gui;

import flipboard.model.FeedItem;
import flipboard.toolbox.events.DefaultSubscriber;
import flipboard.util.Log2;

/**
 * Hears how the flip of the item ended: the server's answer, or why it failed.
 */
final class FlipUIController$11 extends DefaultSubscriber<Object> {
    final FeedItem val$feedItem;

    FlipUIController$11(FeedItem feedItem) {
        val$feedItem = feedItem;
    }

    @Override
    public final void onNext(Object result) {
        Log2.main.info("item %s flipped: %s", val$feedItem.getId(), result);
    }

    @Override
    public final void onError(Throwable e) {
        Log2.main.warning("flip of item %s failed: %s", val$feedItem.getId(), e);
    }
}
