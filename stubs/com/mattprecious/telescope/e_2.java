// Stand-in: scrambled name for the Telescope bug-report library's screenshot files; a(Context) is
// cleanUp: it deletes the screenshots that a bug report saved under the app's telescope folder.
package com.mattprecious.telescope;

import android.content.Context;

import java.io.File;

public final class e_2 {

    /** cleanUp(Context). */
    public static void a(Context context) {
        File dir = new File(context.getExternalFilesDir(null), "telescope");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
