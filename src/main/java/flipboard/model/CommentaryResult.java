package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * The answer of /v1/social/commentary: for each asked-for item activity id, its comments and
 * other social activity.
 */
public class CommentaryResult extends BaseModel {
    public boolean success;
    public List<Item> items;

    public static class Item extends BaseModel {
        /** The item activity id this commentary belongs to. */
        public String id;
        public List<Commentary> commentary;
        public int commentCount;
        /** The metrics of a profile's cover item ("readers", ...). */
        public List<Metric> profileMetrics;
        /** How many seconds the commentary may be shown before it is asked for again. */
        public int ttl;

        /** An item with no commentary yet. */
        public static Item make() {
            Item item = new Item();
            item.commentary = new java.util.ArrayList<>();
            return item;
        }
    }
}
