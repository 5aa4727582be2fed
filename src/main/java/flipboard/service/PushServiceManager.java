package flipboard.service;

import android.content.Context;

import flipboard.util.Log2;

/**
 * Keeps the device's push registration in step with the app's user: the app tells it when a user
 * comes in (a login) and goes (a logout or a switch), and the implementation registers the device
 * with its push service and the registration with the app's server.
 */
public abstract class PushServiceManager {
    public static final Log2 log = Log2.create("push");
    protected final Context context;

    protected PushServiceManager(Context context) {
        this.context = context;
    }

    public abstract void switchToUser(SectionManager user);

    public abstract void switchFromUser(SectionManager user);

    public abstract void refresh();

    public abstract boolean isRegisteredOnServer(Context context);

    /**
     * Tells the push service that a message it delivered reached the user (a tap opened it). The
     * GCM client keeps no receipts, so the receipt is only logged.
     */
    public void markReceived() {
        log.info("push message opened");
    }

    /** Pushes are for signed-in users only: an anonymous user has no one to notify. */
    protected boolean isEnabledFor(SectionManager user) {
        return user != null && !user.isAnonymous();
    }
}
