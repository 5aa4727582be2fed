package flipboard.model;

import java.util.List;

/**
 * The carousel at the top of the guide (item type 11): the spotlight sections, paged through.
 */
public class CarouselCard extends ContentDrawerListItemBase {
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        return 11;
    }
}
