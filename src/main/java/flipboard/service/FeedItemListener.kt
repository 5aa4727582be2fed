package flipboard.service

import flipboard.model.FeedItem

/**
 * Listener for receiving feed item loading updates.
 */
public interface FeedItemListener {

    /**
     * Each callback must be implemented, as the interface gives no default bodies.
     */
    public fun onItemLoaded(feedItem: FeedItem)

    public fun onError(error: Throwable)

    public fun onLoadingChanged(isLoading: Boolean)

    public fun onItemRemoved(feedItem: FeedItem)
}
