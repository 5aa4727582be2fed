/*
 * Holds a push notification payload and derives its display title and text. Text for the followed
 * and shared group types comes from localized templates filled with the actor's name. Any other
 * group type falls back to the raw alert.
 */
package flipboard.model;

import android.content.Context;
import android.text.TextUtils;

import flipboard.app.R;
import flipboard.json.BaseModel;
import flipboard.service.FlipboardManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

public class NotificationMessage extends BaseModel {

    public String alert;

    /**
     * Starts as an empty Group, so a message with no group data has a null type and counts as not
     * of a known type.
     */
    public Group group = new Group();
    public String actionURL;

    public String title;
    public long dateSent;
    public long expireAt;
    public String flab_cell_id;
    public String flab_experiment_id;
    public String largeImage;
    public String smallImage;
    public String uid;
    public String serviceMsgId;
    public String usage_event_type;
    public String ignoreUid;

    public String getContentTitle(Context context) {
        // An empty or null title falls back to the app's title string.
        if (TextUtils.isEmpty(title)) {
            return context.getString(R.string.flipboard_app_title);
        } else {
            return title;
        }
    }

    public String getContentText(Context context) {
        if (isOfKnownType()) {
            String text = null;
            // The isOfKnownType guard keeps a null type out of this String switch, which would
            // otherwise throw. Known types still need a non-null actor.
            switch (group.type) {
                case Group.GROUP_TYPE_FOLLOWED:
                    text = context.getString(R.string.notification_title_followed, group.actor.name);
                    break;
                case Group.GROUP_TYPE_SHARED:
                    text = context.getString(R.string.notification_title_shared, group.actor.name);
            }
            return text;
        } else {
            return alert;
        }
    }

    public boolean isOfKnownType() {
        List<String> knownGroupTypes = Arrays.asList(Group.GROUP_TYPE_FOLLOWED,
                Group.GROUP_TYPE_SHARED);
        return knownGroupTypes.contains(group.type);
    }

    public static class Group {
        public static final String GROUP_TYPE_FOLLOWED = "followedYou";
        public static final String GROUP_TYPE_SHARED = "sharedWithYou";

        @Retention(RetentionPolicy.SOURCE)
        public @interface GroupType {
        }

        public String type;
        public Actor actor;

        public static class Actor {
            public long uid;
            public String name;
            public String image;

            public boolean isMuted() {
                // Mute state is looked up by the uid converted to a decimal string, so 42 becomes
                // "42".
                return FlipboardManager.instance.getUser().isUserMuted(String.valueOf(uid));
            }
        }
    }
}
