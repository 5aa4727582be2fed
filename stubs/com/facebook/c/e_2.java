// Stand-in: scrambled name for the Facebook SDK's com.facebook.internal.CallbackManagerImpl (stood in:
// Facebook's sign-in service can't be reached from here). The stand-in login answers without starting an
// activity, so no activity result is ever the SDK's.
package com.facebook.c;

import android.content.Intent;

public final class e_2 implements com.facebook.e_2 {
    @Override
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
