package flipboard.model;

import flipboard.json.BaseModel;

/** An ad shown beside a promoted item: the ad, and whether it goes before or after the item's page. */
public class CompanionAds extends BaseModel {
    public static final int INDEX_BEFORE_PROMOTED_ITEM = 0;
    /** The companion goes after the last page of the promoted item's carousel. */
    public static final int INDEX_LAST_CAROUSEL_ITEM = -1;

    public Ad companion_ad;
    public int index;
    /** True when the companion gets a page of its own outside the promoted item's carousel. */
    public boolean isOutsideCarousel;

    public Ad getCompanion_ad() {
        return companion_ad;
    }

    /** The child of the promoted item whose page the companion goes before, or INDEX_LAST_CAROUSEL_ITEM. */
    public int getIndex() {
        return index;
    }
}
