// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar (not served; no network):
// registering makes up a registration id at once and hands it to the app's GCM receiver as the
// REGISTRATION broadcast the system would send; the id and whether it was uploaded to the app's server
// are kept in the library's preferences, as the library keeps them.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 604800000L;
    private static final int DEFAULT_BACKOFF_MS = 3000;

    private GCMRegistrar() {
    }

    /** Throws when the device cannot use GCM (before Android 2.2). */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /** Throws when the manifest declares no receiver for the GCM messages of this package. */
    public static void checkManifest(Context context) {
        for (String action : new String[]{ACTION_REGISTRATION, ACTION_RECEIVE}) {
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            if (context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_META_DATA).isEmpty()) {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
    }

    /** Registers with the senders: a made-up id, delivered to the app's receiver at once. */
    public static void internalRegister(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, "local-gcm-" + UUID.randomUUID());
        context.sendBroadcast(intent);
    }

    /** Unregisters: the app's receiver hears of it as the system would tell it. */
    public static void unregister(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Puts the retry delay back to its start value. */
    public static void resetBackoff(Context context) {
        prefs(context).edit().putInt("backoff_ms", DEFAULT_BACKOFF_MS).apply();
    }

    /** The registration id, or "" when there is none (or it was made by another app version). */
    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("regId", "");
        if (id.length() > 0 && prefs.getInt("appVersion", Integer.MIN_VALUE) != appVersion(context)) {
            return "";
        }
        return id;
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    static String setRegistrationId(Context context, String regId) {
        SharedPreferences prefs = prefs(context);
        String old = prefs.getString("regId", "");
        prefs.edit().putString("regId", regId).putInt("appVersion", appVersion(context)).apply();
        return old;
    }

    static void clearRegistrationId(Context context) {
        setRegistrationId(context, "");
    }

    /** Whether the app marked the id as uploaded to its server, within the lifespan. */
    public static boolean isRegisteredOnServer(Context context) {
        SharedPreferences prefs = prefs(context);
        boolean onServer = prefs.getBoolean("onServer", false);
        if (onServer && System.currentTimeMillis() > prefs.getLong("onServerExpirationTime", -1)) {
            return false;
        }
        return onServer;
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        long lifespan = prefs(context).getLong("onServerLifeSpan", DEFAULT_ON_SERVER_LIFESPAN_MS);
        prefs(context).edit().putBoolean("onServer", flag)
                .putLong("onServerExpirationTime", System.currentTimeMillis() + lifespan).apply();
    }

    public static void setRegisterOnServerLifespan(Context context, long lifespan) {
        prefs(context).edit().putLong("onServerLifeSpan", lifespan).apply();
    }

    private static int appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
