/*
 * Lays out an activity entry as a header above a nested child item. The header holds an optional
 * avatar, an optional square icon, a title and a comment, followed by a divider and then the child
 * item's view. setItem uses the entry's plain text and subtype to decide which header parts show.
 * It passes the entry's referred item to the child, with flags that stop the child from repeating
 * the avatar or caption. Action lookups, action listeners and click listeners are forwarded to the
 * child, so setChildView must be called before these methods or any measuring.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.BaseItemView;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.util.ImageManager;

public class ActivityItemView extends BaseItemView implements SectionItem {
    /**
     * Wrapped item that renders the entry's referred item. It is added as a child view by
     * setChildView and is needed by measuring, layout, setItem and all the forwarding methods.
     */
    SectionItem childView;
    @BindView(R.id.avatar_image_view)
    ImageView avatarImageView;
    FeedItem item;
    @BindView(R.id.bottom_divider_view)
    View bottomDividerView;
    @BindView(R.id.comment_text_view)
    FLTextView commentTextView;
    @BindView(R.id.icon_image_view)
    ImageView iconImageView;
    @BindDimen(R.dimen.item_space)
    int itemSpace;
    @BindDimen(R.dimen.item_space_small)
    int itemSpaceSmall;
    @BindView(R.id.title_text_view)
    FLTextView titleTextView;

    public ActivityItemView(Context context) {
        super(context);
    }

    public ActivityItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ActivityItemView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    @Override
    protected void onMeasure(int i, int i2) {
        measureWithMargins(this.avatarImageView, i, i2);
        int usedWidth = getWidthWithMargins(this.avatarImageView) + 0;
        measureChildWithMargins(this.titleTextView, i, usedWidth, i2, 0);
        measureChildWithMargins(this.commentTextView, i, usedWidth, i2, 0);
        // 8 is View.GONE, so the icon is measured only when it is visible.
        if (this.iconImageView.getVisibility() != 8) {
            // The icon is a square whose side is the combined measured height of title and
            // comment, fixed with an exact spec. For example, heights of 30 and 20 give a 50 by 50
            // icon.
            int makeMeasureSpec = MeasureSpec.makeMeasureSpec(this.titleTextView.getMeasuredHeight() + this.commentTextView.getMeasuredHeight(), 1073741824);
            this.iconImageView.measure(makeMeasureSpec, makeMeasureSpec);
            usedWidth += getWidthWithMargins(this.iconImageView) + 0;
            // The text views are measured again because their width must now also leave room for
            // the icon, which could only be sized after the first text measurement.
            measureChildWithMargins(this.titleTextView, i, usedWidth, i2, 0);
            measureChildWithMargins(this.commentTextView, i, usedWidth, i2, 0);
        }
        measureWithMargins(this.bottomDividerView, i, i2);
        // The view always reports the full height of the parent's spec, not its content height.
        int size = MeasureSpec.getSize(i2);
        // This is the height already used by padding, divider and the taller of the avatar or the
        // text stack. The child is measured with this counted as used, so it gets the rest. For
        // example, padding 8 + 8, divider 1, avatar 40 and text 50 give 8 + 8 + 1 + 50 = 67.
        int paddingBottom = (getPaddingBottom() + getPaddingTop()) + (getHeightWithMargins(this.bottomDividerView) + Math.max(getHeightWithMargins(this.avatarImageView), getCombinedHeightWithMargins(this.titleTextView, this.commentTextView)));
        measureChildWithMargins(this.childView.getView(), i, 0, i2, paddingBottom);
        setMeasuredDimension(MeasureSpec.getSize(i), size);
    }

    @Override
    protected void onLayout(boolean z, int left, int top, int right, int bottom) {
        int childLeft = 0;
        int paddingLeft = getPaddingLeft();
        int paddingRight = (right - left) - getPaddingRight();
        int childTop = getPaddingTop();
        // The avatar is placed at the left padding within a band as tall as itself, and childLeft
        // then moves past its width.
        childLeft += layoutChildFromLeft(this.avatarImageView, paddingLeft, childTop, getHeightWithMargins(this.avatarImageView) + childTop, 16) + paddingLeft;
        // The icon follows the avatar and is placed within a band as tall as the text stack, so it
        // lines up with the title and comment.
        childLeft = layoutChildFromLeft(this.iconImageView, childLeft, childTop, getCombinedHeightWithMargins(this.titleTextView, this.commentTextView) + childTop, 16) + childLeft;
        childTop += layoutChildFromTop(this.titleTextView, childTop, childLeft, paddingRight, 3);
        childTop += layoutChildFromTop(this.commentTextView, childTop, childLeft, paddingRight, 3);
        // The divider and the child both span the full padded width, not the indented text column.
        childTop += layoutChildFromTop(this.bottomDividerView, childTop, paddingLeft, paddingRight, 3);
        layoutChildFromTop(this.childView.getView(), childTop, paddingLeft, paddingRight, 1);
    }

    /**
     * Must be called once before the view is measured or bound. A second call adds another view.
     */
    public void setChildView(SectionItem sectionItem) {
        this.childView = sectionItem;
        addView(sectionItem.getView());
    }

    @Override
    public final void setItem(Section section, FeedItem feedItem) {
        boolean z;
        this.item = feedItem;
        CharSequence plainText = feedItem.getPlainText();
        // Without comment text the entry is shown as a compact line: no avatar, comment hidden,
        // and either a like icon with the author's name or the item's title.
        if (TextUtils.isEmpty(plainText)) {
            if (feedItem.isLikeSubtype()) {
                updateAvatar(false, null);
                setIcon(android.support.v4.content.res.ResourcesCompat.getDrawable(AppInfo.getAppResources(), R.drawable.ic_like_tall_filled, null));
                this.titleTextView.setText(feedItem.getAuthorDisplayName());
            } else {
                updateAvatar(false, null);
                setIcon(null);
                this.titleTextView.setText(feedItem.getTitle());
            }
            this.commentTextView.setVisibility(8);
            z = false;
        } else {
            // Entries with text show the author's avatar and name, with the text as the comment.
            updateAvatar(true, feedItem.getAuthorImage());
            setIcon(null);
            this.titleTextView.setText(feedItem.getAuthorDisplayName());
            this.commentTextView.setText(plainText);
            this.commentTextView.setVisibility(0);
            z = true;
        }
        if (feedItem.getRefersTo() != null) {
            // The child hides its caption whenever this header shows a comment, and hides its
            // avatar whenever this header shows one, so neither appears twice.
            feedItem.getRefersTo().setHideCaptionInAttribution(this.commentTextView.getVisibility() != 8);
            feedItem.getRefersTo().setHideAvatar(z);
        }
        // The referred item may be null, and the child receives it as is.
        this.childView.setItem(section, feedItem.getRefersTo());
    }

    /**
     * Hides the avatar when z is false. Otherwise it shows it, loading a circle-cropped image, or
     * the default avatar when the image is missing or has no valid URL.
     */
    private void updateAvatar(boolean z, Image image) {
        if (z) {
            if (image == null || !image.hasValidUrl()) {
                this.avatarImageView.setImageResource(R.drawable.avatar_default);
            } else {
                ImageManager.with(getContext()).circleCrop().placeholder(R.drawable.avatar_default).load(image).into(this.avatarImageView);
            }
            this.avatarImageView.setVisibility(0);
            return;
        }
        this.avatarImageView.setVisibility(8);
    }

    /**
     * Switches the text views' left margins: the full item space without an icon, and the smaller
     * space when the icon fills part of the gap. A null drawable also hides the icon.
     */
    private void setIcon(Drawable drawable) {
        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) this.titleTextView.getLayoutParams();
        MarginLayoutParams marginLayoutParams2 = (MarginLayoutParams) this.commentTextView.getLayoutParams();
        if (drawable == null) {
            marginLayoutParams.leftMargin = this.itemSpace;
            marginLayoutParams2.leftMargin = this.itemSpace;
            this.iconImageView.setVisibility(8);
        } else {
            marginLayoutParams.leftMargin = this.itemSpaceSmall;
            marginLayoutParams2.leftMargin = this.itemSpaceSmall;
            this.iconImageView.setVisibility(0);
        }
        this.iconImageView.setImageDrawable(drawable);
    }

    @Override
    public final View getViewForAction(int i) {
        return this.childView.getViewForAction(i);
    }

    @Override
    public final void setOnActionClickListener(int i, OnClickListener onClickListener) {
        this.childView.setOnActionClickListener(i, onClickListener);
    }

    /**
     * Reports no action support of its own, even though action views and listeners are passed on
     * to the child.
     */
    @Override
    public final boolean supportsAction(int i) {
        return false;
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Also sets the listener on the child view, so taps on either the header or the child reach
     * the same handler.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        this.childView.getView().setOnClickListener(onClickListener);
    }
}
