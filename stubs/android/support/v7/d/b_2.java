// Stand-in: scrambled name for the palette library's android.support.v7.graphics.Palette, which is
// final, so it holds the served palette: a(Bitmap) is Palette.from, the builder's a() generate, the
// field c the swatch chosen for each target, and a swatch's field a its RGB colour.
package android.support.v7.d;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import java.util.HashMap;
import java.util.Map;

public final class b_2 {
    /** The swatch that the palette chose for each target (Palette.getSwatchForTarget). */
    public final Map<android.support.v7.d.c_2, c_2> c = new HashMap<>();

    private b_2(Palette palette) {
        Palette.Swatch swatch = palette.getSwatchForTarget(android.support.v7.d.c_2.e.target);
        if (swatch != null) {
            c.put(android.support.v7.d.c_2.e, new c_2(swatch));
        }
    }

    /** Palette.from(Bitmap). */
    public static a_2 a(Bitmap bitmap) {
        return new a_2(Palette.from(bitmap));
    }

    /** Palette.Builder. */
    public static final class a_2 {
        private final Palette.Builder builder;

        a_2(Palette.Builder builder) {
            this.builder = builder;
        }

        /** generate(). */
        public b_2 a() {
            return new b_2(builder.generate());
        }
    }

    /** Palette.Swatch. */
    public static final class c_2 {
        /** getRgb(). */
        public final int a;

        c_2(Palette.Swatch swatch) {
            this.a = swatch.getRgb();
        }
    }
}
