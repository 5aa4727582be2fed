package flipboard.gui;

import android.content.Context;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;

/** Messages that name the service an action goes through (a sign-in, a like). */
public class ProvenanceUtil {

    /** Asks the user to sign in to the service before the action. */
    public static String getLoginMessage(Context context, ConfigService service) {
        return context.getString(R.string.login_to_service_message_format, name(service));
    }

    /** Tells that liking (or unliking) the item on the service failed. */
    public static String getLikeMessage(Context context, ConfigService service, boolean like) {
        return context.getString(like ? R.string.like_failed_message_format : R.string.unlike_failed_message_format, name(service));
    }

    /** Who liked the item on its service ("Liked by NAME"); null for no item or no name. */
    public static String getProvenanceText(Context context, FeedItem item) {
        if (item == null || item.getAuthorDisplayName() == null) {
            return null;
        }
        return context.getString(R.string.provenance_liked_by_format, item.getAuthorDisplayName());
    }

    private static String name(ConfigService service) {
        return service == null ? "" : service.getName();
    }
}
