// Stand-in: scrambled name for the Twitter SDK's SSOAuthHandler (not served): single sign-on through an
// installed Twitter app, when one is there.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Unlike the Twitter SDK, which opens single sign-on only in a Twitter app with a matching
 * signature, begin never calls the check a and starts any installed package of either name.
 */
public final class g extends a_2 {
    static final String SSO_CLASS = "com.twitter.android.SingleSignOnActivity";

    public g(Object config, i.b_2 callback, int requestCode) {
        super(config, callback, requestCode);
    }

    /** checkAppSignature(PackageManager, package, signature): the package is installed and signed so. */
    @SuppressWarnings("deprecation")
    public static boolean a(PackageManager packageManager, String packageName, String requiredSignature) {
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return false;
            }
            for (Signature signature : info.signatures) {
                if (!requiredSignature.equals(signature.toCharsString())) {
                    return false;
                }
            }
            return info.signatures.length > 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    boolean begin(Activity activity) {
        for (String packageName : new String[]{"com.twitter.android", "com.twitter.android.beta"}) {
            Intent intent = new Intent().setClassName(packageName, SSO_CLASS);
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                activity.startActivityForResult(intent, requestCode);
                return true;
            }
        }
        return false;
    }
}
