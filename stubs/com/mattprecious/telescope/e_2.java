// Stand-in: scrambled name for the Telescope bug-report library's TelescopeLayout, delegating to the
// served one; a(Context) is cleanUp: it deletes the screenshots that a bug report saved.
package com.mattprecious.telescope;

import android.content.Context;

public final class e_2 {

    /** cleanUp(Context). */
    public static void a(Context context) {
        TelescopeLayout.cleanUp(context);
    }
}
