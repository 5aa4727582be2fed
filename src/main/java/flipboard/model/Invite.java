package flipboard.model;

import flipboard.json.BaseModel;

/**
 * An invitation to contribute to a magazine, delivered in a section's meta item.
 */
public class Invite extends BaseModel {
    public String inviteToken;
    public String magazineTarget;
    /** The magazine's title, and the name of whoever sent the invite. */
    public String title;
    public String authorDisplayName;
}
