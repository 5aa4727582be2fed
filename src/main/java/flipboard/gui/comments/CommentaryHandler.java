package flipboard.gui.comments;

import flipboard.gui.FLMentionEditText;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;

/**
 * What the comment input answers: the item the comment goes on (null for the screen's item), and
 * in reply mode the comment whose thread it goes in.
 */
public class CommentaryHandler {
    public final FLMentionEditText editText;
    public FeedItem replyItem;
    public Commentary replyComment;
    public CommentaryMode mode = CommentaryMode.COMMENT;

    public CommentaryHandler(FLMentionEditText editText) {
        this.editText = editText;
    }

    /** Comments go on this item (a crosspost or the item itself). */
    public void setReplyItem(FeedItem item) {
        replyItem = item;
    }

    /** The next comment replies to this one; null goes back to a plain comment. */
    public void setReplyComment(Commentary comment) {
        replyComment = comment;
        mode = comment == null ? CommentaryMode.COMMENT : CommentaryMode.REPLY;
    }
}
