// Stand-in for Google Play services' CredentialPickerConfig (not served); a_2 is its Builder (b = show
// the cancel button), a() builds.
package com.google.android.gms.auth.api.credentials;

public final class CredentialPickerConfig {
    public final boolean showCancelButton;

    CredentialPickerConfig(boolean showCancelButton) {
        this.showCancelButton = showCancelButton;
    }

    public static final class a_2 {
        public boolean b;

        public CredentialPickerConfig a() {
            return new CredentialPickerConfig(b);
        }
    }
}
