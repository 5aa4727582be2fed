package flipboard.gui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

/**
 * A picture wider than the view that slowly pans from one side to the other and back while
 * panning is on (the first-launch cover).
 */
public class PanningImageView extends AppCompatImageView {
    private static final long PAN_DURATION_MS = 30000;

    private ValueAnimator animator;
    /** How far the picture is panned, 0 (its left edge shows) to 1 (its right edge shows). */
    private float fraction;

    public PanningImageView(Context context) {
        this(context, null);
    }

    public PanningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void startPanning() {
        stopPanning();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(PAN_DURATION_MS);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pan((Float) animation.getAnimatedValue());
            }
        });
        // Goes on from where the picture was left.
        animator.setCurrentFraction(fraction);
        animator.start();
    }

    public void stopPanning() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /** Shows the picture of the image, from the start. */
    public void setImage(flipboard.model.Image image) {
        fraction = 0f;
        flipboard.util.ImageManager.with(getContext()).image(image).into(this);
    }

    /** Moves the picture dx pixels to the left (to the right for a negative dx), as far as it reaches. */
    public void panBy(int dx) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicHeight() <= 0 || getHeight() == 0) {
            return;
        }
        float spare = drawable.getIntrinsicWidth() * (getHeight() / (float) drawable.getIntrinsicHeight()) - getWidth();
        if (spare > 0) {
            pan(Math.max(0f, Math.min(1f, fraction + dx / spare)));
        }
    }

    /** Scales the picture to the view's height and shows the part at fraction of its spare width. */
    private void pan(float fraction) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicHeight() <= 0 || getHeight() == 0) {
            return;
        }
        this.fraction = fraction;
        float scale = getHeight() / (float) drawable.getIntrinsicHeight();
        float spare = Math.max(0, drawable.getIntrinsicWidth() * scale - getWidth());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(-spare * fraction, 0);
        setImageMatrix(matrix);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPanning();
        super.onDetachedFromWindow();
    }
}
