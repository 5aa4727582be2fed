package flipboard.model;

import flipboard.json.BaseModel;

/**
 * One piece of social activity on an item (a comment, like or share), or a magazine contributor.
 */
public class Commentary extends BaseModel {
    /** The id of the user it is from. */
    public String userid;
}
