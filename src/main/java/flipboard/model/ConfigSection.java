package flipboard.model;

/**
 * A section entry of the content guide (item type 4).
 */
public class ConfigSection extends ContentDrawerListItemSection {
    /** The kind of feed, such as "profile" or "topic". */
    public String feedType;

    @Override
    public int getItemType() {
        return 4;
    }
}
