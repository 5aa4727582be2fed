package flipboard.toolbox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Colours and tints: a colour becomes a filter that paints a drawable's shape in that colour.
 */
public class ColorUtil {

    /** A filter that paints everything the drawable draws in the given colour. */
    public static ColorFilter createColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static ColorFilter colorFor(int color) {
        return createColorFilter(color);
    }

    /** The filter for a colour resource. */
    public static ColorFilter createColorFilter(Context context, int colorRes) {
        return createColorFilter(ContextCompat.getColor(context, colorRes));
    }

    public static ColorFilter getColorFilter(Context context, int colorRes) {
        return createColorFilter(context, colorRes);
    }

    /** The colour resource, as the filter that paints a drawable in it. */
    public static ColorFilter getColor(Context context, int colorRes) {
        return createColorFilter(context, colorRes);
    }

    /** Tints the drawable itself in the colour; returns it. */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.setColorFilter(createColorFilter(color));
        }
        return drawable;
    }

    /** A copy of the drawable (not shared with others from the same resource), tinted in the colour. */
    public static Drawable tint(Drawable drawable, int color) {
        return drawable == null ? null : tintDrawable(drawable.mutate(), color);
    }

    /** The background with the tint applied, or as it is when the tint is 0 (none). */
    public static Drawable applyBackgroundTint(Drawable background, int tint) {
        if (background == null || tint == 0) {
            return background;
        }
        Drawable wrapped = DrawableCompat.wrap(background.mutate());
        DrawableCompat.setTint(wrapped, tint);
        return wrapped;
    }

    /** A colour written as "#rrggbb", "#aarrggbb" or "rrggbb"; black when it can't be read. */
    public static int parseColor(String color) {
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }
}
