// Stand-in for the GCM client library's com.google.android.gcm.GCMBaseIntentService (not served): the
// base of the app's GCM intent service. It turns the system's intents into the callbacks, under the
// names the app's service overrides: b = onRegistered, c = onUnregistered, a = onError.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    /** The sender ids this service was made for. */
    protected String[] getSenderIds(Context context) {
        return senderIds;
    }

    /** onRegistered(Context, String). */
    protected abstract void b(String registrationId);

    /** onUnregistered(Context, String). */
    protected abstract void c(String registrationId);

    /** onError(Context, String). */
    public abstract void a(String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    /** A registration error that may go away: true lets the library retry. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            handleRegistration(intent);
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            onMessage(this, intent);
        }
    }

    private void handleRegistration(Intent intent) {
        String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra("error");
        if (registrationId != null) {
            GCMRegistrar.resetBackoff(this);
            GCMRegistrar.setRegistrationId(this, registrationId);
            b(registrationId);
        } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
            String old = GCMRegistrar.getRegistrationId(this);
            GCMRegistrar.clearRegistrationId(this);
            GCMRegistrar.setRegisteredOnServer(this, false);
            c(old);
        } else if (error != null) {
            if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                onRecoverableError(this, error);
            } else {
                a(error);
            }
        }
    }

    /** Starts the named intent service with the intent, as the library's receiver does. */
    static void runIntentInService(Context context, Intent intent, String className) {
        intent.setComponent(new ComponentName(context.getPackageName(), className));
        context.startService(intent);
    }
}
