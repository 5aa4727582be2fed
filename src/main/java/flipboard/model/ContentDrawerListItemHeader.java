package flipboard.model;

/**
 * A header row of the drawer lists (item type 0): a title and an optional line under it.
 */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {

    public ContentDrawerListItemHeader(String title, String description) {
        this.title = title;
        this.description = description;
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
