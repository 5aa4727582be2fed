package flipboard.model;

/**
 * A section entry of the content guide (item type 4).
 */
public class ConfigSection extends ContentDrawerListItemSection {
    @Override
    public int getItemType() {
        return 4;
    }
}
