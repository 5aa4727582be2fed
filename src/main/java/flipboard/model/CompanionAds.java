package flipboard.model;

import flipboard.json.BaseModel;

/** An ad shown beside a promoted item: the ad, and whether it goes before or after the item's page. */
public class CompanionAds extends BaseModel {
    public static final int INDEX_BEFORE_PROMOTED_ITEM = 0;

    public Ad companion_ad;
    public int index;
    /** True when the companion gets a page of its own outside the promoted item's carousel. */
    public boolean isOutsideCarousel;
}
