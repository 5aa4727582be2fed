// Stand-in: scrambled name for the support library's android.support.v4.view.ViewCompat; r(View) is
// animate(View), whose ViewPropertyAnimatorCompat (final in the served library) is wrapped under its
// scrambled members.
package android.support.v4.view;

import android.view.View;
import android.view.animation.Interpolator;

public class ab extends ViewCompat {
    protected ab() {
    }

    /** animate(View). */
    public static Animator r(View view) {
        return new Animator(ViewCompat.animate(view));
    }

    /** ViewPropertyAnimatorCompat under its scrambled members. */
    public static final class Animator {
        private final ViewPropertyAnimatorCompat real;

        Animator(ViewPropertyAnimatorCompat real) {
            this.real = real;
        }

        /** alpha(float). */
        public Animator a(float value) {
            real.alpha(value);
            return this;
        }

        /** setDuration(long). */
        public Animator a(long duration) {
            real.setDuration(duration);
            return this;
        }

        /** setStartDelay(long). */
        public Animator b(long delay) {
            real.setStartDelay(delay);
            return this;
        }

        /** setInterpolator(Interpolator). */
        public Animator a(Interpolator interpolator) {
            real.setInterpolator(interpolator);
            return this;
        }

        /** withLayer(). */
        public Animator c() {
            real.withLayer();
            return this;
        }

        /** withEndAction(Runnable). */
        public Animator a(Runnable action) {
            real.withEndAction(action);
            return this;
        }

        /** start(). */
        public void b() {
            real.start();
        }
    }
}
