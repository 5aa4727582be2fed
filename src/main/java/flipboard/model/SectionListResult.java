package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.json.BaseModel;

/**
 * One page of a service's section list. pageKey asks for the next page; it is null on the last.
 */
public class SectionListResult extends BaseModel {
    public List<SectionListItem> items;
    public String pageKey;

    public List<ContentDrawerListItem> getItems() {
        return items == null ? null : new ArrayList<ContentDrawerListItem>(items);
    }
}
