// Stand-in: scrambled name for the support library's android.support.v4.content.ContextCompat.
package android.support.v4.content;

import android.content.Context;

public class b_2 extends ContextCompat {
    protected b_2() {
    }

    /** getColor(Context, int). */
    public static int c(Context context, int id) {
        return getColor(context, id);
    }
}
