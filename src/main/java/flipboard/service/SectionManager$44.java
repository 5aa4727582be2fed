package flipboard.service;

import java.util.ArrayList;

import flipboard.model.FeedItem;

/**
 * Records a reported magazine's link in the user's state (SocialHelper.FlagHelper.flagItem2, for a
 * section cover or the magazine itself). No change when it is recorded already.
 */
public final class SectionManager$44 implements SectionManager.UserStateUpdater {
    final SectionManager sectionManager;
    final String magazineUrl;
    final FeedItem flagged;

    public SectionManager$44(SectionManager sectionManager, String magazineUrl, FeedItem flagged) {
        this.sectionManager = sectionManager;
        this.magazineUrl = magazineUrl;
        this.flagged = flagged;
    }

    @Override
    public boolean update(flipboard.model.UserState.Data data) {
        if (data.flaggedMagazines == null) {
            data.flaggedMagazines = new ArrayList<>();
        }
        if (data.flaggedMagazines.contains(magazineUrl)) {
            return false;
        }
        data.flaggedMagazines.add(magazineUrl);
        return true;
    }
}
