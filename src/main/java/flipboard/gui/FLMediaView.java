package flipboard.gui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import flipboard.util.ImageManager;

/**
 * Shows one picture of an item. It holds the image view that ImageManager loads into, keeps the
 * picture's proportions when its height is left open, shows the download progress of animated
 * GIFs, and, when data saving holds a picture back, loads it once the user taps it.
 */
public class FLMediaView extends FrameLayout {
    private final ImageView regularImageView;
    private final ProgressBar progressBar;
    private int imageWidth;
    private int imageHeight;

    public FLMediaView(Context context) {
        this(context, null);
    }

    public FLMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        regularImageView = new ImageView(context);
        regularImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(regularImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
    }

    /** Drops the picture shown, before the view shows another one. */
    public void clear() {
        regularImageView.setImageDrawable(null);
        progressBar.setVisibility(View.GONE);
    }

    /** Shows the drawable as the picture (a placeholder until a picture loads). */
    public void setDrawable(android.graphics.drawable.Drawable drawable) {
        regularImageView.setImageDrawable(drawable);
    }

    /** Shows a drawable resource as the picture. */
    public void setBitmap(int resId) {
        regularImageView.setImageResource(resId);
    }

    public ImageView getRegularImageView() {
        return regularImageView;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        regularImageView.setScaleType(scaleType);
    }

    /** The picture's own size in pixels, used to keep its proportions; 0 when unknown. */
    public void setImageSize(int width, int height) {
        if (width != imageWidth || height != imageHeight) {
            imageWidth = width;
            imageHeight = height;
            requestLayout();
        }
    }

    /**
     * Keeps the request of a picture that was held back to save data. Tapping the picture loads
     * it, this time past the data-saving check.
     */
    public void setOnDemandImageUrl(final ImageManager.ImageRequest request) {
        regularImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                regularImageView.setOnClickListener(null);
                regularImageView.setClickable(false);
                request.skipMemoryCache().loadInto(FLMediaView.this);
            }
        });
    }

    /** Whether any part of this view is on the screen now. */
    public boolean isOnScreen() {
        return isShown() && getGlobalVisibleRect(new Rect());
    }

    /** Progress of a GIF download from 0 to 1; the bar hides once it reaches 1. */
    public void setDownloadProgress(float progress) {
        if (progress >= 1f) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setProgress(Math.round(progress * 100));
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With the width fixed and the height open, the height follows the picture's proportions.
        if (imageWidth > 0 && imageHeight > 0
                && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) ((long) width * imageHeight / imageWidth);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
