/*
 * Keeps the device's GCM registration in step with the signed-in user and with whether push is
 * enabled for that user. switchToUser reads the current id from GCMRegistrar. It either uploads
 * that id for the new user, starts a GCM registration when there is none, or, for a user who is
 * not enabled, unregisters from GCM and removes the id from the server. switchFromUser removes the
 * id from the server for the outgoing user. registerTokenOnServer and unregisterTokenOnServer send
 * asynchronous requests on the io scheduler and keep GCMRegistrar's registered-on-server flag up
 * to date. FlipboardGCMIntentService reaches registerTokenOnServer through getInstance.
 */
package flipboard.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import flipboard.io.NetworkManager;
import flipboard.model.ConfigSetting;
import flipboard.model.FlapObjectResult;
import flipboard.service.AppConfig;
import flipboard.service.FlapRequests;
import flipboard.service.FlipboardManager;
import flipboard.service.PushServiceManager;
import flipboard.service.SectionManager;
import flipboard.toolbox.ViewUtil;
import flipboard.toolbox.events.DefaultSubscriber;
import flipboard.util.Log2;
import rx.schedulers.Schedulers;

/**
 * PushService implementation for Google Cloud Messaging.
 */

public final class GcmPushServiceManager extends PushServiceManager {

    public GcmPushServiceManager(Context context) {
        super(context);
    }

    @Override
    public final void switchToUser(final SectionManager user) {
        // Read once here, from GCMRegistrar, so a new or cleared id is seen.
        final String registrationId = getRegistrationId();
        final boolean enabledForUser = isEnabledFor(user);
        if (enabledForUser) {
            // An id is already held, so only the server side needs updating for the new user.
            if (!TextUtils.isEmpty(registrationId)) {
                // The user has changed, re-upload the registration id to the server
                log.info("switching registration id on server to new user [%s]: %s", user, registrationId);
                registerTokenOnServer(registrationId, user);
            } else {
                ConfigSetting configSetting = AppConfig.getConfig();
                if (isEnabledFor(user)) {
                    try {
                        // checkDevice and checkManifest throw when the device cannot use GCM or
                        // the manifest lacks what GCM needs; either case logs and stops without
                        // registering.
                        GCMRegistrar.checkDevice(context);
                    } catch (UnsupportedOperationException e) {
                        Log2.main.logException(e);
                        return;
                    }
                    try {
                        GCMRegistrar.checkManifest(context);
                    } catch (IllegalStateException e) {
                        Log2.main.logException(e);
                        return;
                    }
                    // Without the receive permission, registration is not attempted and only a
                    // warning is logged.
                    if (ViewUtil.hasPermission(context, "com.google.android.c2dm.permission.RECEIVE")) {
                        if (TextUtils.isEmpty(registrationId)) {
                            log.debug("registering");
                            String[] senderIds = {configSetting.GoogleNotificationSenderID};
                            // Backoff is reset so this registration starts without delay from
                            // earlier failures; no id exists yet, so nothing is uploaded here.
                            GCMRegistrar.resetBackoff(context);
                            GCMRegistrar.internalRegister(context, senderIds);
                        } else {
                            log.debug("already registered %s", registrationId);
                            boolean gcmRegistered = GCMRegistrar.isRegisteredOnServer(context);
                            if (!gcmRegistered) {
                                log.debug("finish registering on server: %s", user);
                                registerTokenOnServer(registrationId, user);
                            }
                        }
                    } else {
                        Log2.main.warning("GCM not supported. Device does not have GCM receive permission");
                    }
                }
            }
        } else if (!TextUtils.isEmpty(registrationId)) {
            // disableGcm is true only when both device and manifest checks pass, so GCM unregister
            // is called only where those checks succeed.
            if (disableGcm()) {
                log.debug("unregistering: %s", registrationId);
                GCMRegistrar.unregister(context);
            }

            // The server copy is removed only when the flag says an upload succeeded.
            boolean gcmRegistered = GCMRegistrar.isRegisteredOnServer(context);
            if (gcmRegistered) {
                unregisterTokenOnServer(registrationId, user);
            }
        }
    }

    @Override
    public final void switchFromUser(SectionManager user) {
        // Remove the registration id of the old user from the server
        String registrationId = getRegistrationId();
        // Nothing is removed for a user without push enabled or when no id is held.
        boolean enabledForUser = isEnabledFor(user);
        if (enabledForUser && !TextUtils.isEmpty(registrationId)) {
            log.info("switching registration id on server from old user [%s]: %s", user, registrationId);
            unregisterTokenOnServer(registrationId, user);
        }
    }

    /**
     * Nothing to refresh for GCM; the id is read fresh from GCMRegistrar on each switch.
     */
    @Override
    public final void refresh() {
    }

    @Override
    public final boolean isRegisteredOnServer(Context context) {
        return GCMRegistrar.isRegisteredOnServer(context);
    }

    /**
     * Returns null and logs an error when the app's push manager is another type, so every caller
     * must check for null.
     */
    static GcmPushServiceManager getInstance() {
        PushServiceManager pushServiceManager = FlipboardManager.getPushServiceManager();
        if (pushServiceManager instanceof GcmPushServiceManager) {
            return (GcmPushServiceManager) pushServiceManager;
        } else {
            log.error("GCMPushServiceManager not available");
            return null;
        }
    }

    /**
     * Asks GCMRegistrar each time: GCM may hand a new id, and an unregister clears it.
     */
    private String getRegistrationId() {
        return GCMRegistrar.getRegistrationId(context);
    }

    private boolean disableGcm() {
        try {
            GCMRegistrar.checkDevice(context);
        } catch (UnsupportedOperationException e) {
            return false;
        }
        try {
            GCMRegistrar.checkManifest(context);
        } catch (IllegalStateException e) {
            return false;
        }
        return true;
    }

    final void registerTokenOnServer(final String registrationId, final SectionManager user) {
        if (isEnabledFor(user)) {
            ConfigSetting configSetting = AppConfig.getConfig();
            // The interval is in seconds and is converted to milliseconds; for example, 86400
            // gives 86,400,000 ms, one day. Zero or a negative value falls back to 604,800,000 ms.
            if (configSetting.NotificationIdRefreshOnServerInterval > 0) {
                GCMRegistrar.setRegisterOnServerLifespan(context, 1000 * configSetting.NotificationIdRefreshOnServerInterval);
            } else {
                // one week
                GCMRegistrar.setRegisterOnServerLifespan(context, 604800000L);
            }

            // The request goes through the network manager's request transformer and runs on the
            // io scheduler; both callbacks run later, after the id may have changed.
            FlapRequests.getClient2()
                        .registerNotificationToken(registrationId)
                        .subscribeOn(Schedulers.io())
                        .compose(NetworkManager.instance.requestTransformer("register gcm token"))
                        .subscribe(new DefaultSubscriber<FlapObjectResult>() {
                            @Override
                            public final void onCompleted() {
                                // If still the same, mark that we uploaded successfully
                                if (registrationId.equals(GCMRegistrar.getRegistrationId(GcmPushServiceManager.this.context))) {
                                    PushServiceManager.log.info("Device registered on server: %s, %s", user, registrationId);
                                    GCMRegistrar.setRegisteredOnServer(GcmPushServiceManager.this.context, true);
                                }
                            }

                            @Override
                            public final void onError(Throwable e) {
                                Log2.main.warning("registerNotification failed: %s", e);
                                // registration on server failed and registration id is still the current one: unregister from GCM
                                if (registrationId.equals(GCMRegistrar.getRegistrationId(GcmPushServiceManager.this.context))) {
                                    GCMRegistrar.unregister(GcmPushServiceManager.this.context);
                                }
                            }
                        });
        }
    }

    private void unregisterTokenOnServer(final String registrationId, final SectionManager userToUnregister) {
        // The flag is cleared before the request, even for a user who is not enabled, so a removal
        // that fails still leaves the id marked as not uploaded.
        GCMRegistrar.setRegisteredOnServer(context, false);

        if (isEnabledFor(userToUnregister)) {
            // Unlike registration, this passes the user's id explicitly and skips the request
            // transformer; failures are only logged.
            FlapRequests.getClient2()
                        .unregisterNotificationToken(userToUnregister.getUserId(), registrationId)
                        .subscribeOn(Schedulers.io())
                        .subscribe(new DefaultSubscriber<FlapObjectResult>() {
                            @Override
                            public final void onCompleted() {
                                PushServiceManager.log.info("Device unregistered on server: %s, %s", userToUnregister, registrationId);
                            }

                            @Override
                            public final void onError(Throwable e) {
                                Log2.main.warning("unregisterNotification failed: %s", e);
                            }
                        });
        }
    }
}
