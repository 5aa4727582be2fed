package flipboard.gui.comments;

/** What the comment input posts: a new comment on the item, or a reply within a comment's thread. */
public enum CommentaryMode {
    COMMENT, REPLY
}
