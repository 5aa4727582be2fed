/*
 * Drives simple property animations from one shared background thread that paces frames at roughly
 * 30 per second and applies each step on the main thread. Starting an animator first removes any
 * running animator of the same class on the same target, then registers it with the thread, which
 * records the start time and wakes the loop. Each frame turns elapsed time into a progress value
 * from 0 to 1, hands it to the subclass's applyProgress, and drops the animator once progress
 * reaches 1. ScaleAnimator interpolates a scale value, while ViewMoveAnimator lays the view out at
 * its end position at once and uses a platform translation plus region invalidations for the
 * movement.
 */
package flipboard.util;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import flipboard.service.FlipboardManager;

import java.util.ArrayList;

public abstract class FloatAnimator {
    /**
     * Wall-clock time in milliseconds set by addAnimator and used with the frame time to compute
     * progress.
     */
    long startTime;
    boolean running;

    final Object target;
    final int duration;
    /**
     * Shared by every ViewMoveAnimator created without padding, so it must stay all zeros.
     */
    static final Rect emptyRect = new Rect();

    /**
     * Created and started when the class loads; all animators of every subclass share this one
     * thread.
     */
    static AnimatorThread animatorThread = new AnimatorThread();

    abstract void applyProgress(float progress);

    FloatAnimator(Object target, int duration) {
        this.target = target;
        this.duration = duration;
    }

    /**
     * Cancelling first means two animators of the same class on the same target never run
     * together; the newer one replaces the older.
     */
    public final void start2() {
        this.cancelExisting();
        animatorThread.addAnimator(this);
    }

    protected void cancelExisting() {
        animatorThread.removeAnimator(this);
    }

    public static final class ScaleAnimator extends FloatAnimator {
        final float startScale;
        final float endScale;
        final Scalable target;

        public ScaleAnimator(Scalable target, float endScale, int duration) {
            super(target, duration);
            this.target = target;
            // The starting scale is captured at construction, before start2 registers the
            // animator, and the constructor itself starts the animation.
            this.startScale = target.getScale();
            this.endScale = endScale;
            this.start2();
        }

        @Override
        protected final void applyProgress(float progress) {
            // Linear interpolation, for example from 1.0 to 2.0 at progress 0.25 gives 1.25.
            this.target.setScale(this.startScale + ((this.endScale - this.startScale) * progress));
        }
    }

    public static final class ViewMoveAnimator extends FloatAnimator {
        final View view;
        final Rect startRect;
        final Rect endRect;
        final Rect padding;
        final Runnable endAction;
        final int startWidth;
        final int startHeight;

        public ViewMoveAnimator(View view, int duration, Rect endRect, Rect padding, Runnable endAction) {
            super(view, duration);
            this.view = view;
            this.padding = padding == null ? emptyRect : padding;
            this.endAction = endAction;

            this.endRect = endRect;
            this.startRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

            // Start size is recorded only for Scalable views; a zero width later tells
            // applyProgress to skip the scaled invalidation.
            if (view instanceof Scalable) {
                this.startWidth = this.startRect.right - this.startRect.left;
                this.startHeight = this.startRect.bottom - this.startRect.top;
            } else {
                this.startHeight = this.startWidth = 0;
            }
            this.start2();
        }

        /**
         * Runs on every start2, so constructing a ViewMoveAnimator immediately moves the view to
         * endRect and starts a translation that begins at the old offset and ends at zero; for
         * example, moving left from 0 to 100 starts the translation at -100.
         */
        @Override
        protected final void cancelExisting() {
            super.cancelExisting();
            this.view.layout(this.endRect.left, this.endRect.top, this.endRect.right, this.endRect.bottom);

            final Animation animation = new TranslateAnimation(
                    startRect.left - endRect.left, 0,
                    startRect.top - endRect.top, 0);
            animation.setDuration(this.duration);

            view.startAnimation(animation);

            // After the duration the translation is cleared only if it is still the view's current
            // animation, so a newer animation on the same view is left alone; endAction runs
            // either way.
            FlipboardManager.postDelayed2(this.duration, new Runnable() {
                @Override
                public final void run() {
                    if (view.getAnimation() == animation) {
                        view.clearAnimation();
                    }
                    if (endAction != null) {
                        endAction.run();
                    }
                }
            });
        }

        @Override
        protected final void applyProgress(float progress) {
            // Only invalidates the region the view passes through; for example, left 0 to 100 at
            // progress 0.5 gives 50, and the region is widened by padding on each side.
            int left = startRect.left + (int) ((endRect.left - startRect.left) * progress);
            int top = startRect.top + (int) ((endRect.top - startRect.top) * progress);

            View parent = (View) this.view.getParent();
            if (parent != null) {
                if (startWidth > 0) {
                    float scale = ((Scalable) view).getScale();
                    if (scale > 1) {
                        // Scaled views draw beyond their bounds, so the region grows by the scaled
                        // size on every side; width 100 at scale 1.5 adds 150 pixels left and
                        // right.
                        int additionalMarginX = (int) ((startWidth * scale) + 0.5f);
                        int additionalMarginY = (int) ((startHeight * scale) + 0.5f);

                        int x1 = left - padding.left - additionalMarginX;
                        int y1 = top - padding.top - additionalMarginY;
                        int x2 = left + startWidth + padding.right + additionalMarginX;
                        int y2 = top + startHeight + padding.bottom + additionalMarginY;
                        parent.invalidate(x1, y1, x2, y2);
                        return;
                    }
                }

                parent.invalidate(
                        left - padding.left,
                        top - padding.top,
                        left + view.getWidth() + padding.right,
                        top + view.getHeight() + padding.bottom
                );
            }
        }
    }

    static final class AnimatorThread extends Thread {
        final ArrayList<FloatAnimator> animators = new ArrayList<FloatAnimator>();

        AnimatorThread() {
            super("FLAnimatorThread");

            this.start();
        }

        /**
         * Compares by target identity and exact class, walking backwards so removals don't shift
         * entries not yet visited.
         */
        final synchronized void removeAnimator(FloatAnimator animator) {
            for (int i = this.animators.size() - 1; i >= 0; --i) {
                FloatAnimator a = this.animators.get(i);
                if (a.target == animator.target && a.getClass() == animator.getClass()) {
                    this.animators.remove(i);
                }
            }
        }

        final synchronized void addAnimator(FloatAnimator animator) {
            if (animator.running) {
                throw new IllegalStateException("animation " + animator + " already running");
            }
            animator.running = true;
            animator.startTime = System.currentTimeMillis();
            this.animators.add(animator);

            // Wakes the run loop if it is waiting on an empty list.
            this.notify();
        }

        @Override
        public final void run() {
            long frameTime = System.currentTimeMillis();
            try {
                while (true) {
                    final long now = frameTime;

                    // All animators in a frame share the same timestamp, captured on this thread
                    // before posting, and their steps run on the main thread.
                    FlipboardManager.runOnMainThread(new Runnable() {
                        @Override
                        public final void run() {
                            for (int i = animators.size() - 1; i >= 0; --i) {
                                FloatAnimator animator = animators.get(i);
                                // A zero duration jumps straight to the end; otherwise, with
                                // duration 300 and start 1000, time 1150 gives 0.5 and time 1295
                                // gives about 0.983, which snaps to 1 and ends the animator.
                                float progress = animator.duration == 0 ? 1 : (now - animator.startTime) / (float) animator.duration;
                                if (progress > 0.98f) {
                                    progress = 1;
                                }
                                try {
                                    animator.applyProgress(progress);
                                } catch (Throwable t) {
                                    Log2.main.error("error in animation: %-E", t);
                                    // An animator that throws is treated as finished so it is
                                    // removed instead of failing every frame.
                                    progress = 1;
                                }
                                if (progress >= 1) {
                                    animators.remove(i);
                                }
                            }
                        }
                    });

                    try {
                        synchronized (this) {
                            // With nothing to animate the thread sleeps until addAnimator notifies
                            // it; otherwise it waits until 33 ms after the previous frame, or not
                            // at all if that time has already passed.
                            if (this.animators.size() == 0) {
                                this.wait();
                                frameTime = System.currentTimeMillis();
                            } else {
                                long next = frameTime + 33;
                                frameTime = System.currentTimeMillis();
                                if (next > frameTime) {
                                    this.wait(next - frameTime);
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        // Interruption is the only way out of the loop, ending the thread for all
                        // animators.
                        break;
                    }
                }
            } finally {
                Log2.main.info("animator thread exiting!");
            }
        }
    }

    public interface Scalable {
        void setScale(float scale);
        float getScale();
    }

}
