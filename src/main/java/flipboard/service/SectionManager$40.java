package flipboard.service;

import java.util.ArrayList;

/**
 * Mutes a source domain in the user's state (SocialHelper.muteDomain): the domain's items are
 * hidden from then on. No change when it is muted already.
 */
public final class SectionManager$40 implements SectionManager.UserStateUpdater {
    final SectionManager sectionManager;
    final String sourceDomain;

    public SectionManager$40(SectionManager sectionManager, String sourceDomain) {
        this.sectionManager = sectionManager;
        this.sourceDomain = sourceDomain;
    }

    @Override
    public boolean update(flipboard.model.UserState.Data data) {
        if (sourceDomain == null) {
            return false;
        }
        if (data.mutedSourceDomains == null) {
            data.mutedSourceDomains = new ArrayList<>();
        }
        if (data.mutedSourceDomains.contains(sourceDomain)) {
            return false;
        }
        data.mutedSourceDomains.add(sourceDomain);
        return true;
    }
}
