// Stand-in: scrambled name for the Facebook SDK's com.facebook.CallbackManager (stood in: Facebook's sign-in
// service can't be reached from here).
package com.facebook;

import android.content.Intent;

public interface e_2 {
    /** onActivityResult: true when the result was one of the SDK's. */
    boolean a(int requestCode, int resultCode, Intent data);
}
