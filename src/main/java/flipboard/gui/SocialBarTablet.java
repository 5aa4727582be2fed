/*
 * Fills a status-style attribution block for a feed item inside a given view: an optional "flipped
 * by" row, the original item's author avatar and name, a service icon, a description, an age line
 * and a provenance line. The public fields feedItem, provenanceItem, serviceConfig, section and
 * socialAuthorItem must be assigned before bindView runs, which reads them. Clicks on the
 * attribution and status blocks open the comments for feedItem, a commentary change rebinds the
 * layout itself, and detaching removes this bar as observer of the provenance and social author
 * items. While toolbarVisible is set, the bar paints only its toolbar.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.UrlUtil;
import flipboard.toolbox.ViewUtil;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;
import flipboard.util.SocialHelper;
import flipboard.util.TextHelper;
import flipboard.util.TimeFormatter;

public class SocialBarTablet extends LinearLayout implements View.OnClickListener, FeedItem.CommentaryChangedObserver {

    public FeedItem feedItem;
    public FeedItem provenanceItem;
    public ConfigService serviceConfig;
    public Section section;
    public FLToolbar toolbar;
    public boolean toolbarVisible;
    /**
     * Must be non-null whenever bindView reaches the social branch, or the non-social branch
     * without an author section link, since both dereference it unchecked.
     */
    public FeedItem socialAuthorItem;

    public SocialBarTablet(Context context) {
        super(context);
    }

    public SocialBarTablet(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SocialBarTablet(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public final void bindView(View view) {
        FeedItem primaryItem = feedItem.getPrimaryItem();

        // A flipped item shows who flipped it and into which magazine
        if (primaryItem != primaryItem.findOriginal() && primaryItem.getService().equals("flipboard")) {
            View attribution = view.findViewById(R.id.attribution_flipped);
            ViewUtil.setVisibility(attribution, VISIBLE);
            FLMediaView authorIcon = (FLMediaView) attribution.findViewById(R.id.status_author_icon);
            FLTextView authorNameTextView = (FLTextView) attribution.findViewById(R.id.flipped_author_name);
            FLMediaView serviceIconView = (FLMediaView) attribution.findViewById(R.id.flipped_service_icon);
            FLTextView subtitle = (FLTextView) attribution.findViewById(R.id.flipped_subtitle);

            if (primaryItem.getAuthorImage() != null && primaryItem.getAuthorImage().getImage() != null) {
                ImageManager.with(authorIcon.getContext()).load(primaryItem.getAuthorImage().getImage()).into(authorIcon);
            } else {
                authorIcon.setBitmap(R.drawable.avatar_default);
            }

            authorNameTextView.setText(primaryItem.getAuthorDisplayName());
            // Load service icon
            ConfigService config = FlipboardManager.getConfigService(primaryItem.getService());
            // Without a config or icon URL the service icon keeps whatever it showed before.
            if (config != null && config.icon16URL != null) {
                ImageManager.with(serviceIconView.getContext()).load(config.icon16URL).into(serviceIconView);
            }
            FeedSectionLink magazineSectionLink = primaryItem.getMagazineSectionLink();
            if (magazineSectionLink != null && magazineSectionLink.title != null) {
                subtitle.setText(magazineSectionLink.title);
            }
            // The tag is set, but onClick does not read it and opens comments for feedItem.
            attribution.setTag(primaryItem);
            attribution.setOnClickListener(this);
        }
        // This local shadows the field: from here on, plain feedItem means the original item while
        // this.feedItem stays the bar's item, and both are used below.
        FeedItem feedItem = this.feedItem.getPrimaryItem().findOriginal();

        View statusBlock = view.findViewById(R.id.status_container_original);
        statusBlock.setTag(feedItem);
        statusBlock.setOnClickListener(this);
        FLMediaView statusOriginalAuthorIcon = (FLMediaView) statusBlock.findViewById(R.id.status_original_author_icon);

        // The social flag comes from the bar's item, not the original, and decides both the avatar
        // source and whether the service icon shows.
        boolean isSocialItem = this.feedItem.hasSocialContext();

        // Social items show the social author's avatar, others the author section's image and title
        String authorText = feedItem.getAuthorDisplayName();
        if (isSocialItem) {
            if (socialAuthorItem.getAuthorImage() != null && socialAuthorItem.getAuthorImage().getImage() != null) {
                ImageManager.with(getContext()).load(socialAuthorItem.getAuthorImage().getImage()).into(statusOriginalAuthorIcon);
            } else {
                statusOriginalAuthorIcon.setBitmap(R.drawable.avatar_default);
            }
        } else {
            FeedSectionLink sectionLink = this.feedItem.getAuthorSectionLink();
            if (sectionLink != null && sectionLink.image != null && sectionLink.image.getImage() != null) {
                ViewUtil.setVisibility(statusOriginalAuthorIcon, VISIBLE);
                ImageManager.with(getContext()).load(sectionLink.image.getImage()).into(statusOriginalAuthorIcon);
            } else {
                ViewUtil.setVisibility(statusOriginalAuthorIcon, GONE);
            }
            // Author name fallback for non-social items: section link title, then the social
            // author's host name, then the host of its source URL, else the original item's author
            // name; a section link with a null title yields null, and the check below then leaves
            // the old text in place.
            if (sectionLink != null) {
                authorText = sectionLink.title;
            } else if (socialAuthorItem.getHostDisplayName() != null) {
                authorText = socialAuthorItem.getHostDisplayName();
            } else if (socialAuthorItem.getSourceURL() != null) {
                authorText = UrlUtil.getHostName(socialAuthorItem.getSourceURL());
            }
        }

        if (authorText != null) {
            ((FLTextView2) view.findViewById(R.id.status_author)).setText(authorText);
        }

        FLMediaView serviceIcon = (FLMediaView) view.findViewById(R.id.service_icon);
        if (isSocialItem) {
            ViewUtil.setVisibility(serviceIcon, VISIBLE);
            if (serviceConfig != null && serviceConfig.icon16URL != null) {
                ImageManager.with(getContext()).load(serviceConfig.icon16URL).into(serviceIcon);
            } else {
                ViewUtil.setVisibility(serviceIcon, GONE);
            }
        } else {
            ViewUtil.setVisibility(serviceIcon, GONE);
        }

        TextView fTextView = (TextView) view.findViewById(R.id.author_text);
        // The audio item is the first inline item when it has an audio URL, otherwise null.
        FeedItem audioItem = (this.feedItem.getInlineItems() != null && this.feedItem.getInlineItems().size() > 0 &&
                this.feedItem.getInlineItems().get(0).getAudioURL() != null) ? this.feedItem.getInlineItems().get(0) : null;
        // Load description / comment text
        String description;
        // Description priority: the bar's own item if it is audio, then that inline audio item,
        // else the original's plain text.
        if (this.feedItem.isAudio()) {
            description = this.feedItem.getDescription();
        } else if (audioItem != null && audioItem.isAudio()) {
            description = audioItem.getDescription();
        } else {
            description = feedItem.getPlainText();
        }
        if (description == null || description.length() <= 0) {
            fTextView.setVisibility(GONE);
        } else {
            // Text is passed through MathUtil.truncate with a limit of 1000 before any linkifying.
            description = MathUtil.truncate(description, 1000);
            if (this.feedItem.getSectionLinks() != null && this.feedItem.getSectionLinks().size() > 0) {
                fTextView.setText(TextHelper.linkify(description, this.feedItem.getSectionLinks(), section, this.feedItem.getFlintAd(), "sectionLink"));
            } else {
                fTextView.setText(description);
            }
        }

        // Load age
        StringBuilder age = new StringBuilder();
        // The creation date is multiplied by 1000L into a long millisecond value, e.g.
        // 1,500,000,000 becomes 1,500,000,000,000.
        age.append(TimeFormatter.formatTimeAgo(getContext(), feedItem.getDateCreated() * 1000L));
        // A visibility name is appended after the list separator string, giving time-ago text,
        // then the separator, then the name.
        if (this.feedItem.getVisibilityDisplayName() != null) {
            age.append(getResources().getString(R.string.list_tags_separator));
            age.append(this.feedItem.getVisibilityDisplayName());
        }
        ((FLTextView2) view.findViewById(R.id.status_age)).setText(age.toString());
        FLTextView2 provenance = (FLTextView2) view.findViewById(R.id.provenance);
        FLChameleonImageView provenanceImage = (FLChameleonImageView) view.findViewById(R.id.provenance_image);

        String provenanceString = ProvenanceUtil.getProvenanceText(getContext(), provenanceItem);
        // No provenance text hides both views and clears the text; with text, the like icon is set
        // and shown only when serviceConfig is set, styled by styleLikeView with both flags false.
        if (TextUtils.isEmpty(provenanceString)) {
            provenance.setVisibility(View.GONE);
            provenanceImage.setVisibility(View.GONE);
            provenance.setText(null);
        } else {
            provenance.setText(provenanceString);
            provenance.setVisibility(View.VISIBLE);
            if (serviceConfig != null) {
                provenanceImage.setImageResource(FlipboardUtils.getSocialLikeIcon(serviceConfig));
                FlipboardUtils.styleLikeView(provenanceImage, false, false);
                provenanceImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Every view registered in bindView routes here; the clicked view is ignored, and
        // getContext() must be a FlipboardActivity or the cast throws.
        SocialHelper.openComments(feedItem, section, (FlipboardActivity) getContext(), "detail_button");
    }

    @Override
    public void onCommentaryChanged(FeedItem feedItem) {
        // Rebinding with this as the root makes bindView look up its child views inside the bar
        // itself.
        bindView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (provenanceItem != null) {
            provenanceItem.removeObserver(this);
        }
        if (socialAuthorItem != null) {
            socialAuthorItem.removeObserver(this);
        }
        super.onDetachedFromWindow();
    }

    public final void setToolbarVisible(boolean visible) {
        // Invalidates only on an actual change, so repeated calls with the same value trigger no
        // redraw.
        if (toolbarVisible != visible) {
            toolbarVisible = visible;
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The toolbar is drawn at its own left/top offset in place of the bar's normal drawing, so
        // neither the bar's background nor its children are painted; toolbar must be non-null
        // then.
        if (toolbarVisible) {
            canvas.save();
            canvas.translate(toolbar.getLeft(), toolbar.getTop());
            toolbar.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }
}
