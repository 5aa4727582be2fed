package flipboard.app.views;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A container for views that play animated GIFs. Once told that a GIF inside it started, it stops
 * the animations of its image views when it leaves the window, so no GIF keeps running unseen.
 */
public class GifContainerView extends FrameLayout {
    private boolean gifStarted;

    public GifContainerView(Context context) {
        super(context);
    }

    public GifContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onGifStarted() {
        gifStarted = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (gifStarted) {
            stopAnimations(this);
            gifStarted = false;
        }
        super.onDetachedFromWindow();
    }

    private static void stopAnimations(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView) {
                Drawable drawable = ((ImageView) child).getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).stop();
                }
            } else if (child instanceof ViewGroup) {
                stopAnimations((ViewGroup) child);
            }
        }
    }
}
