// Stand-in: scrambled name for the Twitter SDK's holder of the default scribe client (not served): a is
// null, as it is before the SDK's core kit starts; nothing is scribed.
package com.twitter.sdk.android.core.internal.scribe;

public final class k {
    public static a_2 a;

    private k() {
    }
}
