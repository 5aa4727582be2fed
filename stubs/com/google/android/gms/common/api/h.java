// Stand-in: scrambled name for Google Play services' com.google.android.gms.common.api.ResultCallback
// (not served): a(result) = onResult.
package com.google.android.gms.common.api;

public interface h {
    void a(g result);
}
