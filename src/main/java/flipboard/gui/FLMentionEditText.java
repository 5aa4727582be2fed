package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import flipboard.gui.comments.CommentaryHandler;
import flipboard.model.MentionLink;

/**
 * The comment or caption input: the people it names with @name are its mentions, on the service
 * it posts to.
 */
public class FLMentionEditText extends AppCompatEditText {
    private static final Pattern MENTION = Pattern.compile("(?<![\\w@])@(\\w+)");

    private String service = "flipboard";
    private CommentaryHandler handler;

    public FLMentionEditText(Context context) {
        super(context);
    }

    public FLMentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The input posts to the service; the handler (may be null) says what it answers. */
    public void setup(Activity activity, String service, CommentaryHandler handler) {
        this.service = service != null ? service : "flipboard";
        this.handler = handler;
    }

    public void setupMentions(Activity activity, String service, CommentaryHandler handler) {
        setup(activity, service, handler);
    }

    /** Empties the input; a reply in progress goes back to a plain comment. */
    public void reset() {
        setText(null);
        if (handler != null) {
            handler.setReplyComment(null);
        }
    }

    /** The people named with @ in the text, each once, in order. */
    public List<MentionLink> getMentions() {
        Set<String> names = new LinkedHashSet<>();
        Matcher matcher = MENTION.matcher(getText() == null ? "" : getText());
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        List<MentionLink> mentions = new ArrayList<>(names.size());
        for (String name : names) {
            mentions.add(new MentionLink(name, service));
        }
        return mentions;
    }

    /** The text without leading and trailing blanks. */
    public String getStrippedText() {
        return getText() == null ? "" : getText().toString().trim();
    }
}
