package flipboard.model;

import java.util.ArrayList;
import java.util.Arrays;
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
    /** For a pagebox: how and from which page on it is shown among the section's pages. */
    private RenderHints pageboxHints;
    /** For a pagebox: shown as a page of its own among the section's pages. */
    public boolean showInline;
    /** For a pagebox: the kind of box, reported with its usage. */
    public String usageType;
    /** For a pagebox: its heading and the line under it. */
    public String title;
    public String description;

    /** How the server asks for the group to be shown: a style and a type of box. */
    public static class RenderHints extends BaseModel {
        public String style;
        public String type;
        /** The page a pagebox may be shown on at the earliest. */
        public int pageIndex;
        /** For a group: the layout it asks for ("fourUpGrid", "threeUpCover"). */
        public String preferredLayoutStyle;
        /** For a pagebox: the picture behind it. */
        public String backgroundImage;

        /** The boxes that teach a step of the app (and need no items of their own). */
        public static final List<String> EDU_MODULES = Arrays.asList("pageboxCreateAccount", "pageboxAddService", "pageboxFindFriends", "pageboxCompleteProfile");
    }

    public RenderHints getPageboxHints() {
        return pageboxHints;
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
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
