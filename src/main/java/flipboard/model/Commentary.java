package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * One piece of social activity on an item (a comment, like or share), or a magazine contributor.
 */
public class Commentary extends BaseModel {
    /** The id of the user it is from. */
    public String userid;
    /** The service it was made on, such as "flipboard" or "twitter". */
    public String service;
    /** What was written, for a comment. */
    public String text;
    /** The comment's own id, and for a reply the id of the comment that opened its thread. */
    public String id;
    public String parentCommentId;
    /** The author's name as shown, and the user name. */
    public String authorDisplayName;
    public String authorUsername;
    /** The author's picture. */
    public Image authorImage;
    /** What it is: "comment", "like", ...; the contributors screen adds "owner" and "header" rows. */
    public String type;
    /** Links to the author's sections, the first being their profile. */
    public List<FeedSectionLink> sectionLinks;

    /** A vote on a comment, sent by its name. */
    public enum CommentVote {
        up, down
    }
}
