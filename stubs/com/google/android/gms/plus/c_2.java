// Stand-in: scrambled name for Google Play services' com.google.android.gms.plus.Plus (not served): c is
// Plus.API, the key a client asks for.
package com.google.android.gms.plus;

public final class c_2 {
    public static final Object c = "Plus.API";

    private c_2() {
    }
}
