package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * A text view for text that does not change while shown (titles, labels). Its text may wrap beside
 * a view next to it (an inset), as an excerpt does beside an item's image.
 */
public class FLStaticTextView extends FLTextView2 {

    /** The side of the text view that an inset takes. */
    public static final class Inset {
        public static final int NONE = 0;
        public static final int RIGHT = 1;
    }

    private int insetSide;
    private int insetWidth;
    private int insetHeight;

    public FLStaticTextView(Context context) {
        super(context);
    }

    public FLStaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the text in its language (a language code, or null for the device's). */
    public void setText(CharSequence text, String language) {
        if (language != null && !language.isEmpty()) {
            setTextLocale(new Locale(language));
        } else {
            setTextLocale(Locale.getDefault());
        }
        setText(text);
    }

    public void setTextSize(int unit, int size) {
        setTextSize(unit, (float) size);
    }

    /** Line height as a multiple of the font's, with the extra spacing kept. */
    public void setLineSpacingMultiplier(float multiplier) {
        setLineSpacing(getLineSpacingExtra(), multiplier);
    }

    /**
     * Keeps the text to width pixels while a view of the given height sits on the given side
     * ({@link Inset#RIGHT}); side {@link Inset#NONE} (0) lets the text use the full width again.
     */
    public void setInset(int side, int width, int height) {
        if (side != insetSide || width != insetWidth || height != insetHeight) {
            insetSide = side;
            insetWidth = width;
            insetHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (insetSide == Inset.RIGHT && insetHeight > 0 && insetWidth > 0 && insetWidth < MeasureSpec.getSize(widthMeasureSpec)) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(insetWidth, MeasureSpec.getMode(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
