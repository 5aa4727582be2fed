// Stand-in for the YouTube player library's initialization result (scrambled name b_2); the library is not served.
package com.google.android.b.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum b_2 {
    SUCCESS, INVALID_KEY;

    /** Whether the user can mend it (none of the stand-in's results). */
    public boolean isUserRecoverableError() {
        return false;
    }

    /** A dialog that tells of the result; requestCode names the result the activity gets back. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(name()).create();
    }
}
