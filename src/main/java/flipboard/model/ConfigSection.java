package flipboard.model;

/**
 * A section entry of the content guide (item type 4).
 */
public class ConfigSection extends ContentDrawerListItemSection {
    /** The kind of feed, such as "profile" or "topic". */
    public String feedType;
    /** The tile this section shows as in the guide, when it has one. */
    public Brick brick;
    /** The line shown above the section; cleared when it repeats the one above. */
    public String subhead;

    @Override
    public int getItemType() {
        return 4;
    }
}
