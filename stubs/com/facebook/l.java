// Stand-in: scrambled name for the Facebook SDK's com.facebook.FacebookSdk (stood in: Facebook's sign-in
// service can't be reached from here).
package com.facebook;

import android.content.Context;

public final class l {
    private static Context applicationContext;

    private l() {
    }

    /** getApplicationId(): the app's Facebook id from its manifest (meta-data com.facebook.sdk.ApplicationId), or null. */
    public static String i() {
        if (applicationContext == null) {
            return null;
        }
        try {
            android.os.Bundle metaData = applicationContext.getPackageManager().getApplicationInfo(
                    applicationContext.getPackageName(), android.content.pm.PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData.getString("com.facebook.sdk.ApplicationId") : null;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** sdkInitialize(Context): keeps the application context. */
    public static synchronized void a(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
