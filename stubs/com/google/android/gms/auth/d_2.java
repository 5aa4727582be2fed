// Stand-in: scrambled name for Google Play services' com.google.android.gms.auth.GoogleAuthException
// (not served).
package com.google.android.gms.auth;

public class d_2 extends Exception {
    public d_2(String message) {
        super(message);
    }
}
