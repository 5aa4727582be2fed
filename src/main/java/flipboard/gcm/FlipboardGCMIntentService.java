/*
 * Turns incoming push messages into shown notifications and hands new registration ids to the GCM
 * push manager. On receipt, Helpshift gets first claim on the message. Otherwise parseIntent
 * copies the intent extras into a NotificationMessage, and messages that are muted, empty or meant
 * for another user are dropped. A notification id is then picked by group type and the list stored
 * for that id is loaded. Known-type messages and messages without a URL join that list and show as
 * one single or grouped notification, while other messages with an actionURL get a fresh id and
 * show alone. The list is saved back under the same key after showing, so the next message with
 * that id builds on it.
 */
package flipboard.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gcm.GCMBaseIntentService;

import flipboard.model.NotificationMessage;
import flipboard.notifications.ClearNotificationReceiver;
import flipboard.notifications.ExpiringNotification;
import flipboard.notifications.GroupedNotification;
import flipboard.notifications.LargeImageNotification;
import flipboard.notifications.NotificationHelper;
import flipboard.notifications.NotificationListTypeToken;
import flipboard.notifications.Notification2;
import flipboard.notifications.SmallImageNotification;
import flipboard.service.AppConfig;
import flipboard.service.FlipboardManager;
import flipboard.service.SectionManager;
import flipboard.experiments.ExperimentManager;
import flipboard.json.JsonParser;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.HelpshiftHelper;
import flipboard.util.Log2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles various GCM events, such as receiving push notifications.
 */

public class FlipboardGCMIntentService extends GCMBaseIntentService {

    /**
     * Public and static, so other classes in the package can log under the same "gcm" tag.
     */
    public static Log2 log = Log2.create("gcm");
    
    public FlipboardGCMIntentService() {
        // The sender id is read from AppConfig once, when the service is constructed.
        super(AppConfig.getConfig().GoogleNotificationSenderID);
    }

    /**
     * Logs the id and, only when it is non-empty, uploads it for the current user and tells
     * Helpshift; a null or empty id is only logged.
     */
    @Override
    protected final void b(String registrationId) {
        log.info("Device registered: %s", registrationId);

        // Don't submit registration IDs if they are empty or null
        if (registrationId != null && registrationId.length() > 0) {
            GcmPushServiceManager pushServiceManager = GcmPushServiceManager.getInstance();
            // getInstance returns null when the app's push manager is not the GCM one; the server
            // upload is then skipped, but Helpshift is still notified.
            if (pushServiceManager != null) {
                pushServiceManager.registerTokenOnServer(registrationId, FlipboardManager.instance.getUser());
            }
            HelpshiftHelper.notifyGcmRegistered(this);
        }
    }

    /**
     * Only logs; no server-side token removal happens here.
     */
    @Override
    protected final void c(String registrationId) {
        log.info("Device unregistered: %s", registrationId);
    }

    /**
     * Helpshift-handled messages return before any logging; the later filters return early after
     * recording the reason through trackNotDisplayed, so only messages passing every check are
     * stored and shown.
     */
    @Override
    protected final void onMessage(Context context, Intent intent) {
        if (HelpshiftHelper.handleGcmMessage(this, intent)) {
            return;
        }

        NotificationMessage notificationMessage = parseIntent(intent);

        log.info("Received message (uid=%s): %s [%s]", notificationMessage.uid, notificationMessage, notificationMessage.actionURL);
        // Fires for every parsed message before any filtering, so received counts include messages
        // that are later hidden.
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "received").set(UsageEvent.CommonEventData.url, notificationMessage.actionURL).set(UsageEvent.CommonEventData.type, notificationMessage.usage_event_type).submit();

        // A muted actor hides the message even if everything else about it is valid.
        if (notificationMessage.group.actor != null
                && notificationMessage.group.actor.isMuted()) {
            // the user shouldn't see this message.
            NotificationHelper.trackNotDisplayed("muted", notificationMessage.actionURL, notificationMessage.usage_event_type);
            return;
        }
        SectionManager checkThisUser = FlipboardManager.instance.getUser();
        // ignoreUid is a string flag, and only "true" in any letter case bypasses the user match.
        // Example: uid "42" with current user "42" passes; uid "42" with user "7" is dropped as
        // "bad uid" unless ignoreUid is "TRUE".
        boolean ignoreUid = notificationMessage.ignoreUid != null && notificationMessage.ignoreUid.equalsIgnoreCase("true");
        if (TextUtils.isEmpty(notificationMessage.getContentText(context)) || !(ignoreUid || (notificationMessage.uid != null && notificationMessage.uid.equals(checkThisUser.uid)))) {
            // When the text is empty and the uid also mismatches, the reason is recorded as "no
            // message".
            NotificationHelper.trackNotDisplayed(TextUtils.isEmpty(notificationMessage.getContentText(context)) ? "no message" : "bad uid", notificationMessage.actionURL, notificationMessage.usage_event_type);
            Log2.main.warning("unable to display notification: (uid=%s): %s [%s]",
                    notificationMessage.uid,
                    notificationMessage,
                    notificationMessage.actionURL);
            return;
        }
        // The client joins the experiment only when both the experiment and cell ids are present.
        if ((notificationMessage.flab_experiment_id != null) && (notificationMessage.flab_cell_id != null)) {
            ExperimentManager.addClientExperiment(notificationMessage.flab_experiment_id, notificationMessage.flab_cell_id);
        }

        // Values for the notification's later usage events, starting with the receive time in
        // epoch milliseconds.
        Bundle usageEventValues = new Bundle();
        usageEventValues.putLong("timeReceived", System.currentTimeMillis());

        if (notificationMessage.actionURL != null) {
            usageEventValues.putString(UsageEvent.CommonEventData.url.toString(), notificationMessage.actionURL);
        }
        if (!TextUtils.isEmpty(notificationMessage.usage_event_type)) {
            usageEventValues.putString(UsageEvent.CommonEventData.type.toString(), notificationMessage.usage_event_type);
        }
        if (!TextUtils.isEmpty(notificationMessage.serviceMsgId)) {
            usageEventValues.putString("service_msg_id", notificationMessage.serviceMsgId);
        }

        // Notification id per group type
        int notificationID;
        // Known types use a fixed id per group type so repeats replace one notification:
        // sharedWithYou 2, followedYou 1, other known types 0. Unknown types share 5.
        if (notificationMessage.isOfKnownType()) {
            switch (notificationMessage.group.type) {
                case "sharedWithYou":
                    notificationID = 2;
                    break;
                case "followedYou":
                    notificationID = 1;
                    break;
                default:
                    notificationID = 0;
            }
        } else {
            notificationID = 5;
        }

        // The type token supplies the generic list type so storage can rebuild NotificationMessage
        // elements; when nothing is stored, the load yields null and an empty list is used
        // instead.
        Type listType = new NotificationListTypeToken().getType();
        List<NotificationMessage> notificationsList = (List<NotificationMessage>) NotificationHelper.getStorage().load(NotificationHelper.getStorageKey(notificationID), listType);

        if (notificationsList == null) {
            notificationsList = new ArrayList<NotificationMessage>();
        }
        Notification2 notification;

        // The message joins the stored list. The actor's image is used only for the first entry.
        // From the second entry on, the usage type becomes the group type and grouping is tracked.
        // Example: two stored followedYou messages plus this one give number_items 3 and
        // trackGrouped(3, "followedYou").
        if (notificationMessage.isOfKnownType()) {
            notificationsList.add(notificationMessage);
            String imageURL = null;
            if (notificationsList.size() == 1) {
                imageURL = notificationMessage.group.actor.image;
            } else {
                usageEventValues.putString(UsageEvent.CommonEventData.type.toString(), notificationMessage.group.type);
                NotificationHelper.trackGrouped(notificationsList.size(), notificationMessage.group.type);

            }
            usageEventValues.putInt(UsageEvent.CommonEventData.number_items.toString(), notificationsList.size());
            notification = new flipboard.notifications.GroupedNotification(notificationID, notificationMessage.actionURL, imageURL, NotificationHelper.buildText(context, notificationID, notificationsList), NotificationHelper.buildLines(context, notificationsList), usageEventValues);
        } else if (!TextUtils.isEmpty(notificationMessage.actionURL)) {
            if (notificationMessage.largeImage != null) {
                notification = new LargeImageNotification(Notification2.nextId++, notificationMessage.getContentTitle(context), notificationMessage.getContentText(context), notificationMessage.actionURL, notificationMessage.largeImage, notificationMessage.dateSent, usageEventValues);
            } else {
                notification = new SmallImageNotification(Notification2.nextId++, notificationMessage.getContentTitle(context), notificationMessage.getContentText(context), notificationMessage.actionURL, notificationMessage.smallImage, notificationMessage.dateSent, usageEventValues);
            }
            // A positive expireAt wraps the notification with that expiry; 0, which is also the
            // parse fallback, leaves it unwrapped.
            if (notificationMessage.expireAt > 0) {
                notification = new ExpiringNotification(notification, notificationMessage.expireAt);
            }
        } else {
            // Unknown type without a URL collects under id 5. The first message shows as a single
            // image notification with text built from the list; later ones show as a grouped
            // notification.
            notificationsList.add(notificationMessage);
            usageEventValues.putInt(UsageEvent.CommonEventData.number_items.toString(), notificationsList.size());
            if (notificationsList.size() == 1) {
                if (notificationMessage.largeImage != null) {
                    notification = new LargeImageNotification(notificationID, notificationMessage.getContentTitle(context), NotificationHelper.buildText(context, notificationID, notificationsList), notificationMessage.actionURL, notificationMessage.largeImage, notificationMessage.dateSent, usageEventValues);
                } else {
                    notification = new SmallImageNotification(notificationID, notificationMessage.getContentTitle(context), NotificationHelper.buildText(context, notificationID, notificationsList), notificationMessage.actionURL, notificationMessage.smallImage, notificationMessage.dateSent, usageEventValues);
                }
            } else {
                notification = new GroupedNotification(notificationID, notificationMessage.actionURL, NotificationHelper.buildText(context, notificationID, notificationsList), NotificationHelper.buildLines(context, notificationsList), usageEventValues);
                usageEventValues.putString(UsageEvent.CommonEventData.type.toString(), notificationMessage.group.type);
                NotificationHelper.trackGrouped(notificationsList.size(), notificationMessage.group.type);
            }
        }

        // The delete intent carries the notification id to ClearNotificationReceiver. Using that
        // id as the request code with FLAG_CANCEL_CURRENT keeps one pending intent per id and
        // replaces an older one for the same id.
        Intent clearIntent = new Intent(context, ClearNotificationReceiver.class);
        clearIntent.putExtra("extra_clear_id", notification.id);
        notification.deleteIntent = PendingIntent.getBroadcast(context, notification.id, clearIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.show(context);
        // Saving after showing keeps the list that the next message with this id will extend. For
        // unknown messages with a URL, the list is written back unchanged.
        NotificationHelper.storage.put(NotificationHelper.getStorageKey(notificationID), notificationsList);
    }

    /**
     * Only logs the error id; no retry or cleanup happens here.
     */
    @Override
    public final void a(String errorId) {
        log.warning("Received error: " + errorId);
    }

    /**
     * Logs, then leaves the return value to the base class.
     */
    @Override
    protected final boolean onRecoverableError(Context context, String errorId) {
        log.warning("Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    /**
     * String extras are copied one to one, and missing ones stay null. For the numeric extras,
     * Long.parseLong throws NumberFormatException on null as well as on malformed text, so a
     * missing or bad dateSent or expireAt is logged and becomes 0. The group extra is parsed as
     * JSON; when it is absent or parses to null, the group field keeps whatever a new
     * NotificationMessage holds.
     */
    private static NotificationMessage parseIntent(Intent intent) {
        NotificationMessage notificationMessage = new NotificationMessage();
        notificationMessage.uid = intent.getStringExtra("uid");
        notificationMessage.title = intent.getStringExtra("title");
        notificationMessage.alert = intent.getStringExtra("alert");
        notificationMessage.actionURL = intent.getStringExtra("actionURL");
        notificationMessage.ignoreUid = intent.getStringExtra("ignoreUid");
        notificationMessage.smallImage = intent.getStringExtra("smallImage");
        notificationMessage.largeImage = intent.getStringExtra("largeImage");
        try {
            notificationMessage.dateSent = Long.parseLong(intent.getStringExtra("dateSent"));
        } catch (NumberFormatException e) {
            Log2.main.logException(e);
            notificationMessage.dateSent = 0;
        }
        notificationMessage.usage_event_type = intent.getStringExtra("usage_event_type");
        notificationMessage.flab_cell_id = intent.getStringExtra("flab_cell_id");
        notificationMessage.flab_experiment_id = intent.getStringExtra("flab_experiment_id");
        try {
            notificationMessage.expireAt = Long.parseLong(intent.getStringExtra("expireAt"));
        } catch (NumberFormatException e) {
            Log2.main.logException(e);
            notificationMessage.expireAt = 0;
        }
        String groupString = intent.getStringExtra("group");
        if (groupString != null) {
            NotificationMessage.Group group = JsonParser.fromJson(groupString, NotificationMessage.Group.class);
            if (group != null) {
                notificationMessage.group = group;
            }
        }
        return notificationMessage;
    }

}
