package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.json.BaseModel;

/**
 * A group of items shown in a section's sidebar. The server first sends the groups, then their
 * items in "group" items that carry the same groupId.
 */
public class SidebarGroup extends BaseModel {
    public String groupId;
    public List<FeedItem> items = new ArrayList<>();
    /** Reported when the group is seen. */
    public String impressionValue;

    /** How the server asks for the group to be shown: a style and a type of box. */
    public static class RenderHints extends BaseModel {
        public String style;
        public String type;
    }

    public void clearItems() {
        items = new ArrayList<>();
    }

    public void addItems(List<FeedItem> newItems) {
        if (newItems != null) {
            List<FeedItem> all = new ArrayList<>(items != null ? items : new ArrayList<FeedItem>());
            all.addAll(newItems);
            items = all;
        }
    }

    public void setImpressionValue(String impressionValue) {
        this.impressionValue = impressionValue;
    }
}
