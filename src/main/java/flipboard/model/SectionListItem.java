package flipboard.model;

/**
 * An entry of a service's section list (item type 8). type is "feed" for an entry that opens a
 * section.
 */
public class SectionListItem extends ContentDrawerListItemSection {
    public String type;
    /** For a folder: the key that asks the server for its list. */
    public String pageKey;

    @Override
    public int getItemType() {
        return 8;
    }
}
