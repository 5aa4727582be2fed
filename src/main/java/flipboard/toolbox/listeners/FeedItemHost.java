package flipboard.toolbox.listeners;

/**
 * A view showing feed items that wants to know when it is enabled or disabled as a whole
 * (FlipboardUtils.setEnabledRecursive tells it).
 */
public interface FeedItemHost {
    default void onEnabledChanged(boolean enabled) {
    }

    /** The host is told whether it is on the screen now; it answers whether it takes itself as visible. */
    default boolean setVisible(boolean visible) {
        return visible;
    }
}
