// Stand-in: scrambled name for Google Play services' com.google.android.gms.common.internal.Preconditions
// (not served).
package com.google.android.gms.common.internal;

public final class c_2 {
    private c_2() {
    }

    /** checkArgument(boolean, Object). */
    public static void b(boolean expression, Object message) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }

    /** checkNotNull(T). */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
