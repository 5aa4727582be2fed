/*
 * Provides a button view that shows an optional icon beside a label, or a spinner with its own
 * text while loading. Every constructor inflates the icon_button layout and binds its children.
 * Constructors given attributes then let Barber fill the style fields and apply them. onMeasure
 * sizes the view for the icon and text. onLayout either centers icon and text as one group or puts
 * the icon at the start and centers the text, and it always centers the loading group over them.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.AppAttributes.ToolbarStyleable;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ColorUtil;
import flipboard.toolbox.ViewUtil;

import io.sweers.barber.Barber;

public class IconButton extends BaseItemView {
    @BindView(R.id.icon_image_view) ImageView iconImageView;
    @BindView(R.id.text_view) TextView textView;
    /**
     * Views used when in the loading state.
     */
    @BindView(R.id.loading_indicator_view) ProgressBar loadingIndicatorView;
    @BindView(R.id.loading_text_view) TextView loadingTextView;
    @BindView(R.id.loading_view_group) View loadingViewGroup;

    /**
     * When false, the icon sits at the start and the text is centered across the full width. When
     * true, both are centered together as one group.
     */
    boolean centerIconAndText = false;
    /**
     * The undecorated background. The tinted result goes to super.setBackground, while
     * getBackground still returns this drawable.
     */
    Drawable background;
    /**
     * Filled by Barber from attributes, applied once in applyAttributes and then cleared.
     */
    Drawable pendingIcon;
    String pendingText;
    int textColor;
    /**
     * -1 means no size attribute was given, so the layout's text size is kept; any other value is
     * applied in pixels.
     */
    int textSize = -1;
    boolean allCaps;
    /**
     * Resolved through FlipboardManager.getTypefaceByName, except in the layout editor.
     */
    String typefaceName = "normal";
    /**
     * 0 means no tint is applied to the background.
     */
    int tintColor;
    int backgroundTint;

    /**
     * Without attributes, only the child views are inflated, and none of the style fields are
     * applied.
     */
    public IconButton(Context context) {
        super(context);
        initViews(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        applyAttributes(attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        applyAttributes(attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
        applyAttributes(attrs);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.icon_button, this);
        ButterKnife.bind(this);
        // Draws the spinner in white.
        loadingIndicatorView.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
    }

    private void applyAttributes(AttributeSet attributeSet) {
        // Barber must write the attribute values into the fields before the lines below read them.
        Barber.style(this, attributeSet, ToolbarStyleable.IconButton);
        applyBackground();
        setIcon(pendingIcon);
        pendingIcon = null;
        setText(pendingText);
        pendingText = null;
        setTextColor(textColor);
        if (textSize != -1) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        textView.setAllCaps(allCaps);
        if (!isInEditMode()) {
            textView.setTypeface(FlipboardManager.getTypefaceByName(typefaceName));
        }
    }

    private void applyBackground() {
        Drawable bg = background;
        // A tintColor of 0 leaves the drawable untouched, while backgroundTint is always passed to
        // applyBackgroundTint.
        if (tintColor != 0) {
            bg = ColorUtil.tint(bg, tintColor);
        }
        bg = ColorUtil.applyBackgroundTint(bg, backgroundTint);
        if (Build.VERSION.SDK_INT < 21) {
            // setBackground resets padding on older API levels, so restore it afterwards
            int paddingStart = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int paddingEnd = getPaddingRight();
            int paddingBottom = getPaddingBottom();
            super.setBackground(bg);
            setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
        } else {
            super.setBackground(bg);
        }
    }

    /**
     * Requests a layout only when the setting actually changes.
     */
    public void setCenterIconAndTextTogether(boolean centerIconAndTextTogether) {
        if (centerIconAndText != centerIconAndTextTogether) {
            centerIconAndText = centerIconAndTextTogether;
            requestLayout();
        }
    }

    @Override
    public void setBackground(Drawable drawable) {
        // Setting the same drawable again does nothing. A different one is stored and re-tinted.
        if (background != drawable) {
            background = drawable;
            applyBackground();
        }
    }

    @Override
    public Drawable getBackground() {
        return background;
    }

    public void setIcon(Drawable icon) {
        iconImageView.setImageDrawable(icon);
        // A null icon hides the image view.
        iconImageView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setText(int resid) {
        textView.setText(resid);
    }

    public void setTextColor(int textColor) {
        textView.setTextColor(textColor);
    }

    /**
     * Show an indeterminate ProgressBar and hide the button's icon and text. The button will be non-clickable until
     * {@link #hideLoading} is called.
     *
     * @param loadingText text to show beside the ProgressBar
     */
    public final void showLoading(CharSequence loadingText) {
        setClickable(false);
        iconImageView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        loadingViewGroup.setVisibility(View.VISIBLE);
        ViewUtil.setText(loadingTextView, loadingText);
    }

    /**
     * Hide the progress indicators and text set by {@link #showLoading} and return the button to its normal state.
     */
    public final void hideLoading() {
        loadingViewGroup.setVisibility(View.GONE);
        // The icon returns only if it still has a drawable, the same rule setIcon uses.
        iconImageView.setVisibility(iconImageView.getDrawable() == null ? View.GONE : View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        setClickable(true);
    }

    /**
     * Example: an icon 24px wide with 8px margins on each side uses 40px. When not centered this
     * doubles to 80, so the text is measured with 80px already taken and can sit centered without
     * overlapping the icon. The measured width is then 80 plus the text width plus padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // icon and text
        measureChildView(iconImageView, widthMeasureSpec, heightMeasureSpec);
        int iconWidthUsed = widthWithMargins(iconImageView);
        if (!centerIconAndText) {
            // space out icon and text to fill the entire width of the BaseItemView
            iconWidthUsed *= 2;
        }
        measureChildWithMargins(textView, widthMeasureSpec, iconWidthUsed, heightMeasureSpec, 0);

        // loading spinner, and text
        measureChildView(loadingViewGroup, widthMeasureSpec, heightMeasureSpec);

        // measure the widest and tallest of the possible layouts
        int maxWidth = iconWidthUsed + widthWithMargins(textView);

        final int pl = getPaddingLeft();
        final int pr = getPaddingRight();
        final int pt = getPaddingTop();
        final int pb = getPaddingBottom();

        int maxHeight = Math.max(heightWithMargins(iconImageView), heightWithMargins(textView));

        // resolveSize lets an exact or at-most measure spec override or clip these sizes.
        setMeasuredDimension(
                resolveSize(maxWidth + pl + pr, widthMeasureSpec),
                resolveSize(maxHeight + pt + pb, heightMeasureSpec)
        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int paddingLeft = getPaddingLeft();
        // paddingRight and height are the inner right and bottom edges, not padding amounts.
        final int paddingRight = right - left - getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int height = bottom - top - getPaddingBottom();

        // icon and text alignment depend on centerIconAndText setting
        if (centerIconAndText) {
            final int iconWidth = widthWithMargins(iconImageView);
            final int textWidth = widthWithMargins(textView);
            final int compactWidth = iconWidth + textWidth;
            // An inner width of 200 with an icon of 40 and text of 100 gives a startMargin of 30,
            // so the icon starts 30px past the left padding.
            final int startMargin = (paddingRight - paddingLeft - compactWidth) / 2;

            int startX = paddingLeft + startMargin;
            // layoutLeft's return value advances startX, so the text is placed after the icon.
            startX += layoutLeft(iconImageView, startX, paddingTop, height, Gravity.CENTER_VERTICAL);
            layoutLeft(textView, startX, paddingTop, height, Gravity.CENTER_VERTICAL);
        } else {
            layoutLeft(iconImageView, paddingLeft, paddingTop, height, Gravity.CENTER_VERTICAL);
            layoutCenter(textView, paddingLeft, paddingTop, paddingRight, height);
        }

        // loading spinner and text
        layoutCenter(loadingViewGroup, paddingLeft, paddingTop, paddingRight, height);
    }
}
