package flipboard.activities;

/**
 * The undo of a contributor's removal: the removal held back is dropped and the rows are rebuilt
 * from the magazine's contributors, where the contributor still is.
 */
final class MagazineContributorsFragment$5 implements com.e.a.c.a_2 {
    private final MagazineContributorsFragment fragment;

    MagazineContributorsFragment$5(MagazineContributorsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a() {
        fragment.pendingRemoval = null;
        fragment.adapter.populate(fragment.section);
        fragment.adapter.notifyDataSetChanged();
    }
}
