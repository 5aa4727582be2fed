package flipboard.model;

import java.util.List;

/**
 * A folder of the content guide (item type 3): a titled group of sections.
 */
public class ConfigFolder extends ContentDrawerListItemBase {
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        return 3;
    }
}
