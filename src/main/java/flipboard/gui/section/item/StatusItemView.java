/*
 * Shows a status post as large quoted text above an item action bar, sizing the text to the space
 * the view gets. bind stores the feed item and fills the text from its original, falling back to
 * the first URL when the text is empty; onMeasure reads that item, so bind must run first.
 * onMeasure measures the action bar, picks one of three text sizes from an area estimate, caps the
 * line count, then hides the quotation mark and comment box decoration if they no longer fit.
 * onLayout stacks quote mark and text from the top, or centres the text when the quote mark is
 * hidden, and pins the action bar to the bottom.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.BaseItemView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.Log2;
import flipboard.util.TextHelper;

public class StatusItemView extends BaseItemView implements SectionItem {
    FeedItem feedItem;
    @BindView(R.id.status_text)
    public FLTextView statusText;
    @BindView(R.id.quotation_header)
    ImageView quotationHeader;
    @BindView(R.id.item_action_bar)
    ItemActionBar itemActionBar;

    /**
     * Extra space reserved above the content in both measure and layout; it is private and stays 0
     * in this class.
     */
    private int topInset = 0;

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets children draw into the padding instead of being clipped at it.
        setClipToPadding(false);
    }

    /**
     * The context must be an Activity, since the unchecked cast throws ClassCastException
     * otherwise.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);

        //view binding
        ButterKnife.bind(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - (topInset + getPaddingTop() + getPaddingBottom());

        itemActionBar.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
        // Decoration is switched on at the start of each measure so it is hidden again below only
        // when space actually runs out.
        itemActionBar.setShowCommentBoxDecoration(true);

        int availableTextHeight = Math.max(availableHeight - itemActionBar.getMeasuredHeight(), 0);

        // Find out how big the text needs to be to fill the available space, if possible.
        int availableSpaceLargeTextSize = 0;
        int availableSpaceNormalTextSize = 0;
        final float density = getResources().getDisplayMetrics().density;
        // `availableWidth` is in raw pixels -- it is converted to dps so it's similar across devices
        final float availableWidthDp = availableWidth / density;
        // Area in dp², e.g. 720px by 1000px at density 2 gives 360 × 500 = 180000, which passes
        // the 160000 minimum for the large size.
        final float availableSpace = availableWidthDp * (availableTextHeight / density);
        String text = feedItem.findOriginal().getPlainText();
        // With null text both estimates stay 0, so the large size is chosen whenever the area
        // exceeds 160000 and the normal size otherwise.
        if (text != null) {
            final int largeTextSizeDp = (int) (AppInfo.instance.getResources2().getDimensionPixelSize(R.dimen.section_status_text_large) / density);
            final int normalTextSizeDp = (int) (AppInfo.instance.getResources2().getDimensionPixelSize(R.dimen.section_status_text_normal) / density);

            // The formula counts each character as 0.8 times the text size wide: 360dp at 24dp
            // gives 18 per row, so 100 characters need ceil(100/18) = 6 rows. If the width fits no
            // character, charsPerRow is 0, the float division gives infinity and rows saturates at
            // Integer.MAX_VALUE.
            final int charsPerRow = (int) (availableWidthDp / largeTextSizeDp / 0.8f);
            int rows = (int) Math.ceil((float) text.length() / charsPerRow);
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            // scaledDensity divided by density is the user's font scale, so a larger system font
            // raises the estimate and pushes toward a smaller size.
            availableSpaceLargeTextSize = (int) (largeTextSizeDp * (rows * availableWidthDp) * displayMetrics.scaledDensity / density);
            rows = (int) Math.ceil((float) text.length() / (int) (availableWidthDp / normalTextSizeDp / 0.8f));
            availableSpaceNormalTextSize = (int) (rows * availableWidthDp * normalTextSizeDp * displayMetrics.scaledDensity / density);
        }

        // Pick the largest text size whose estimated area fits into the available space.
        if (availableSpace >= availableSpaceLargeTextSize && availableSpace > 160000) {
            // Large needs both its own estimate to fit and the 160000 minimum; normal needs only
            // its estimate; small is the fallback with no check.
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_large));
        } else if (availableSpace >= availableSpaceNormalTextSize) {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_normal));
        } else {
            // We'll need a small text after all.
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_small));
        }

        // Recalculate the number of lines that can be fit into the space and set that as the maximum number if lines
        // so that we won't overflow and be able to easily ellipsize
        final Paint.FontMetrics fontMetrics = statusText.getPaint().getFontMetrics();
        float lineHeight = (fontMetrics.bottom - fontMetrics.top) * statusText.getLineSpacingMultiplier() + statusText.getLineSpacingExtra();
        // Caps lines to what fits, e.g. 1000px of text height with 60px lines allows 16, so
        // overflowing text can be ellipsized.
        statusText.setMaxLines((int) Math.floor(availableTextHeight / lineHeight));

        // status text
        measureChildView(statusText, widthMeasureSpec, MeasureSpec.makeMeasureSpec(availableTextHeight, MeasureSpec.AT_MOST));
        // availableHeight now holds the space left under the measured text.
        availableHeight = availableTextHeight - getChildHeight(statusText);

        // quotation mark
        quotationHeader.setVisibility(VISIBLE);
        measureChildView(quotationHeader, widthMeasureSpec, heightMeasureSpec);
        // The quote mark is made visible before measuring, and it and the comment box decoration
        // are dropped together when both do not fit in the leftover height.
        if (getChildHeight(quotationHeader) + getChildHeight(itemActionBar.getCommentBoxDecorationView()) > availableHeight) {
            quotationHeader.setVisibility(GONE);
            itemActionBar.setShowCommentBoxDecoration(false);
        }
    }

    void setTextSizes(int textSizePx) {
        statusText.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSizePx);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int availableWidth = (r - l) - getPaddingRight();
        int availableHeight = (b - t) - getPaddingBottom();
        int y = topInset + getPaddingTop();

        if (quotationHeader.getVisibility() != GONE) {
            layoutChildFromTop(quotationHeader, y, paddingLeft, availableWidth, Gravity.START);
            y += getChildHeight(quotationHeader);
        } else {
            // Without the quote mark, the text starts where text and action bar together sit
            // centred vertically in the view.
            y = ((b - t) - (getChildHeight(statusText) + getChildHeight(itemActionBar))) / 2;
        }

        layoutChildFromTop(statusText, y, paddingLeft, availableWidth, Gravity.START);
        // The action bar is always aligned to the bottom padding edge, independent of where the
        // text ends.
        layoutChildFromBottom(itemActionBar, availableHeight, paddingLeft, availableWidth, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    public final void bind(Section section, FeedItem feedItem) {
        this.feedItem = feedItem;
        // feedItem is assigned before this check, so a rejected item still becomes the one getItem
        // returns.
        if (!feedItem.isStatus()) {
            Log2.main.error("StatusItemView got a FeedItem that is not a status: %s", feedItem);
            return;
        }

        setTag(feedItem);
        FeedItem original = feedItem.findOriginal();
        String text = original.getPlainText();
        // An empty text falls back to the first URL, if the original has any.
        if (TextUtils.isEmpty(text) && original.getUrls() != null && !original.getUrls().isEmpty()) {
            text = original.getUrls().get(0);
        }

        statusText.setText(TextHelper.linkify(text, original.getSectionLinks(), section, feedItem.getFlintAd(), "layout", ContextCompat.getColor(getContext(), R.color.gray_dark), FlipboardManager.instance.getSemiBoldTypeface()));

        itemActionBar.setItem(section, feedItem);
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final View getChildView(int index) {
        // Only index 0 maps to a view, the action bar's first action view; other indexes return
        // null, which setChildClickListener ignores.
        View childView = null;
        switch (index) {
            case 0:
                childView = itemActionBar.getActionView(index);
                break;
        }
        return childView;
    }

    @Override
    public final void setChildClickListener(int index, OnClickListener listener) {
        View view = getChildView(index);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    @Override
    public final boolean isChildVisible(int index) {
        // Returns true for every index, including ones getChildView does not map.
        return true;
    }

    @Override
    public final boolean isPlayable() {
        return false;
    }
}
