package flipboard.activities;

/**
 * Base of the fragments that are pages of a screen (tabs, drawers): they hear when their page is
 * shown or hidden, and know the activity that hosts them.
 */
public class BaseFragment extends FlipboardFragment {
    /** Whether the page is the one shown, as the last {@link #onVisibilityChanged} told. */
    protected boolean pageVisible;

    /** The activity that hosts the page. */
    public FlipboardActivity getHostActivity() {
        return getFlipboardActivity();
    }

    /** Called by the screen when the page is shown (true) or hidden. */
    public void onVisibilityChanged(boolean visible) {
        pageVisible = visible;
    }
}
