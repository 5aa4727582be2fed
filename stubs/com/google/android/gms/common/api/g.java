// Stand-in: scrambled name for Google Play services' com.google.android.gms.common.api.Result (not
// served).
package com.google.android.gms.common.api;

public interface g {
}
