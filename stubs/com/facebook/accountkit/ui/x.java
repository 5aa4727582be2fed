// Stand-in: scrambled name for Account Kit's LoginType (not served).
package com.facebook.accountkit.ui;

public enum x {
    PHONE
}
