package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * One page of a follow list (followers, following, suggestions): its users as links to their
 * profiles, and the key of the next page (none when this is the last).
 */
public class UserListResult extends BaseModel {
    public List<FeedSectionLink> items;
    public String pageKey;
}
