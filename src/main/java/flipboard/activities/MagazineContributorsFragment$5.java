package flipboard.activities;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;

/**
 * The undo of a contributor's removal: the removal held back is dropped and the rows are rebuilt
 * from the magazine's contributors, where the contributor still is.
 */
final class MagazineContributorsFragment$5 implements ActionClickListener {
    private final MagazineContributorsFragment fragment;

    MagazineContributorsFragment$5(MagazineContributorsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActionClicked(Snackbar snackbar) {
        fragment.pendingRemoval = null;
        fragment.adapter.populate(fragment.section);
        fragment.adapter.notifyDataSetChanged();
    }
}
