package flipboard.toolbox.listeners;

/**
 * A view showing feed items that wants to know when it is enabled or disabled as a whole
 * (FlipboardUtils.setEnabledRecursive tells it).
 */
public interface FeedItemHost {
    default void onEnabledChanged(boolean enabled) {
    }
}
