package flipboard.gui.section;

import flipboard.model.FeedItem;

/** A franchise (a group item whose items fill several pages): its titles and the page a group is within it. */
public class FranchiseInfo {
    public FeedItem item;
    public String title;
    public String footerTitle;
    public String remoteId;
    public String sectionTitle;
    public int index;
    public int count;
    public int pageInFranchise;
    public int totalPagesInFranchise;

    public FranchiseInfo(FeedItem item) {
        this.item = item;
    }
}
