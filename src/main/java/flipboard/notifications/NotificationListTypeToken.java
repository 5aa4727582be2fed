package flipboard.notifications;

import com.google.gson.reflect.TypeToken;

import flipboard.model.NotificationMessage;

import java.util.List;

/** The type of the stored pushes of one notification id: a list of NotificationMessage. */
public class NotificationListTypeToken extends TypeToken<List<NotificationMessage>> {
}
