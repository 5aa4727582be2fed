// Stand-in: scrambled name for the support library's android.support.v4.content.res.ResourcesCompat.
package android.support.v4.content.a;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

public final class c_2 {
    private c_2() {
    }

    /** getDrawable(Resources, int, Theme). */
    public static Drawable a(Resources resources, int id, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(resources, id, theme);
    }
}
