package flipboard.activities;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.EventListenerAdapter;

/**
 * Hears the "removed" snackbar: once it is gone without an undo, the held removal is sent to the
 * server.
 */
final class MagazineContributorsFragment$4 extends EventListenerAdapter {
    private final MagazineContributorsFragment fragment;

    MagazineContributorsFragment$4(MagazineContributorsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismissed(Snackbar snackbar) {
        fragment.removePendingContributor();
    }
}
