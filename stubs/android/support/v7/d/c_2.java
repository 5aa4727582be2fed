// Stand-in: scrambled name for the palette library's android.support.v7.graphics.Target, which is
// final: each constant holds the served target of the same place in Target's list.
package android.support.v7.d;

import android.support.v7.graphics.Target;

public final class c_2 {
    /** Target.MUTED. */
    public static final c_2 e = new c_2(Target.MUTED);

    final Target target;

    private c_2(Target target) {
        this.target = target;
    }
}
