/*
 * Builds and stores one page of a section feed: a template, the feed items placed in its areas,
 * and a score used to compare candidate pages. The main constructor walks the template's areas in
 * order. For each area it picks the highest-scoring unused candidate from the front of the input
 * list, using scoreItem for how well an item's text or image fits the area in dp and baseScore for
 * fixed size ranges; a sidebar pagebox may take an area instead. Other constructors build ad,
 * placeholder, pagebox-only and single-item pages. writeToParcel saves a Bundle of the template
 * name, item ids and section id, and the Parcel constructor rebuilds the page by looking the items
 * up again in the user's section.
 */
package flipboard.gui.section;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;
import android.util.DisplayMetrics;

import flipboard.ads.VastUtil;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.section.item.PostItemView;
import flipboard.json.JsonParser;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.MediaFile;
import flipboard.model.SectionPageTemplate;
import flipboard.model.SidebarGroup;
import flipboard.service.AdMetrics;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemResolver;
import flipboard.service.Section;
import flipboard.toolbox.MathUtil;
import flipboard.util.FlipboardUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SectionGroup implements Parcelable {
    /**
     * Parcelable factory; each page is rebuilt through the Parcel constructor, which reads the
     * single Bundle written by writeToParcel.
     */
    public static final Creator<SectionGroup> CREATOR = new Creator() {
        @Override
        final public Object createFromParcel(Parcel parcel) {
            return new SectionGroup(parcel);
        }

        @Override
        final public Object[] newArray(int i) {
            return new SectionGroup[i];
        }
    };
    public boolean highlighted;
    int count;
    transient boolean dirty;
    public FranchiseInfo franchise;
    /**
     * Set once by each constructor. Only the PageType constructor can produce LOADING, NO_CONTENT
     * or FAVORITE_COVER pages.
     */
    public final PageType pageType;
    public final SectionPageTemplate template;
    public final List<FeedItem> items;
    public final Section section;
    /**
     * Running total of the per-area scores picked in the main constructor, or -100000 once an area
     * could not be filled. The single-item constructor adds 10 per child item instead.
     */
    public int score;
    /**
     * Null when the main constructor dropped an unsupported pagebox type, and in the ad,
     * placeholder and single-item constructors.
     */
    public final SidebarGroup pagebox;
    /**
     * Non-null only for pages built by the ad constructor. It is not written to the Parcel, so a
     * restored page always has it null.
     */
    public final AdMetrics.AdDisplayInfo adSource;
    /**
     * Set by the pagebox-only constructor and whenever the pagebox wins an area in the main
     * constructor. It stops the pagebox from competing for later areas.
     */
    private boolean pageboxAdded;
    /** A page drawn without the section's header, and whether the page was already shown once. */
    public boolean hideHeader;
    public boolean openedFromThirdParty;

    /**
     * Ad page holding exactly one item, the ad, in an immutable single-element list.
     */
    public SectionGroup(Section section, SectionPageTemplate template, FeedItem feedItem, AdMetrics.AdDisplayInfo adDisplayInfo) {
        this.section = section;
        this.template = template;
        this.adSource = adDisplayInfo;
        this.items = Collections.singletonList(feedItem);
        this.pagebox = null;
        this.pageType = PageType.AD;
    }

    /**
     * Page with an empty immutable item list and the grouper's default template, used for pages
     * that carry no feed content.
     */
    SectionGroup(PageType pageType) {
        this.template = SectionPageGrouper.INSTANCE.getDefaultTemplate();
        this.section = null;
        this.pagebox = null;
        this.items = Collections.emptyList();
        this.pageType = pageType;
        this.adSource = null;
    }

    /**
     * Page whose only item is a synthetic "pagebox" FeedItem carrying the sidebar group's id and
     * type. The list is mutable, unlike the single-item constructors.
     */
    SectionGroup(Section section, SidebarGroup sidebarGroup) {
        this.template = SectionPageGrouper.INSTANCE.getDefaultTemplate();
        this.section = section;
        this.pagebox = sidebarGroup;
        this.pageboxAdded = true;
        this.pageType = PageType.REGULAR;
        FeedItem feedItem = new FeedItem();
        feedItem.setType("pagebox");
        feedItem.setId(sidebarGroup.groupId);
        feedItem.setGroupId(sidebarGroup.groupId);
        feedItem.setSidebarType(sidebarGroup.getPageboxHints().type);
        this.items = new ArrayList<>(MathUtil.listOf(new FeedItem[]{feedItem}));
        this.adSource = null;
    }

    /**
     * Single-item page. A group item scores 10 per child, so a group of 4 children starts at 40.
     */
    SectionGroup(Section section, SectionPageTemplate sectionPageTemplate, FeedItem feedItem, PageType pageType) {
        this.template = sectionPageTemplate;
        this.items = Collections.singletonList(feedItem);
        if (feedItem.getItems() != null) {
            this.score += feedItem.getItems().size() * 10;
        }
        this.section = section;
        this.pagebox = null;
        this.pageType = pageType;
        this.adSource = null;
        this.franchise = null;
    }

    public SectionGroup(Section section, SectionPageTemplate sectionPageTemplate, List<FeedItem> list, SidebarGroup sidebarGroup, boolean portrait, int width, int height, boolean keepOrder) {
        this.template = sectionPageTemplate;
        this.section = section;
        this.adSource = null;
        // A pagebox whose hinted type the resolver cannot render is dropped here, so it never
        // competes for an area below.
        if (sidebarGroup != null && sidebarGroup.getPageboxHints() != null && !ItemResolver.SUPPORTED_PAGEBOX_TYPES.contains(sidebarGroup.getPageboxHints().type)) {
            sidebarGroup = null;
        }
        this.pagebox = sidebarGroup;
        this.pageType = PageType.REGULAR;
        this.franchise = null;
        this.items = new ArrayList<>(20);
        Set<String> usedIds = new HashSet<>(this.items.size());
        // Copied so the area list for this orientation stays fixed while areas are filled by
        // index.
        List<SectionPageTemplate.Area> areas = new ArrayList<>(sectionPageTemplate.getAreas(portrait));
        // Number of list entries considered as candidates; it starts at one per area and is
        // widened when a tweet list takes the first area.
        int itemCount = areas.size();
        int areaIndex;
        if (sectionPageTemplate.getTweetList()) {
            DisplayMetrics displayMetrics = AppInfo.getResources2().getDisplayMetrics();
            // Number of status items in a tweet list shrinks as the user's font scale grows. For
            // example, density 2.0 with scaledDensity 2.0 gives 6, while scaledDensity 2.4 gives
            // (int) 5.0 = 5.
            int tweetCount = (int) (6.0f * displayMetrics.density / displayMetrics.scaledDensity);
            ArrayList<FeedItem> tweets = new ArrayList<>(tweetCount);
            int listSize = list.size();
            // Only the first tweetCount*3 entries are scanned (18 when tweetCount is 6), and the
            // scan stops as soon as enough status items are found. tweets.size() therefore never
            // exceeds tweetCount.
            for (int index = 0; tweets.size() < tweetCount && index < tweetCount * 3 && index < listSize; index++) {
                FeedItem feedItem = list.get(index);
                if (feedItem != null && feedItem.isStatus()) {
                    tweets.add(feedItem);
                }
            }
            if (tweets.size() >= tweetCount) {
                // Enough status items: they fill the first area together as one list item
                for (FeedItem tweet : tweets) {
                    usedIds.add(tweet.getId());
                }
                this.score += tweets.size() * 1000;
                // The window grows so the remaining areas still have candidates after the tweets
                // are used. With 3 areas and 6 tweets the first 8 list entries become candidates,
                // and areas 1 and 2 skip the 6 used ids.
                itemCount = tweets.size() + (itemCount - 1);
                FeedItem listItem = new FeedItem();
                listItem.setType("list");
                listItem.setReferredByItems(tweets);
                this.items.add(listItem);
                // Area 0 is already filled by the list item, so area selection starts at area 1.
                areaIndex = 1;
            } else {
                areaIndex = 0;
            }
        } else {
            areaIndex = 0;
        }
        // Only the front of the list is considered, which keeps pages roughly in feed order. A
        // list shorter than itemCount simply gives fewer candidates.
        List<FeedItem> candidates = list.subList(0, Math.min(itemCount, list.size()));
        for (; areaIndex < areas.size(); areaIndex++) {
            SectionPageTemplate.Area area = areas.get(areaIndex);
            FeedItem bestItem = null;
            int bestScore = Integer.MIN_VALUE;
            // With keepOrder, area i looks at candidate i only, so items keep their list
            // positions. If that one candidate is unusable the area stays empty and the page fails
            // below.
            int end = keepOrder ? Math.min(areaIndex + 1, candidates.size()) : candidates.size();
            // position always equals the candidate index in the loop below. The numbered-section
            // penalty compares it with the area index to detect an item moved out of its list
            // position.
            int position = keepOrder ? areaIndex : 0;
            for (int index = keepOrder ? areaIndex : 0; index < end; index++) {
                FeedItem candidate = candidates.get(index);
                int candidateScore;
                // Null entries, albums, groups and items already placed fall to the else branch,
                // which just carries the current best forward.
                if (candidate != null && !candidate.isAlbum() && !candidate.isGroup() && !usedIds.contains(candidate.getId())) {
                    candidateScore = 0;
                    // A pinned notification alone on a one-area page is pushed far down, so almost
                    // any other candidate beats it.
                    if (areas.size() == 1 && candidate.getPinnedNotification()) {
                        candidateScore = -50000;
                    }
                    // Numbered sections and one specific partner id penalise any candidate whose
                    // list index differs from the area index. Items therefore stay in feed order
                    // unless nothing else is usable.
                    if ((section.getMeta().getNumbered() || section.getMeta().getPartnerId() != null && section.getMeta().getPartnerId().equals("nytimes")) && areaIndex != position) {
                        candidateScore -= 10000;
                    }
                    // Numbered sections skip the fit score entirely, so the ordering penalty alone
                    // decides.
                    if (!section.getMeta().getNumbered()) {
                        candidateScore += scoreItem(width, height, area, section, candidate, portrait, null);
                    }
                    boolean imageFirst = false;
                    if (areas.size() > 1) {
                        // On phones with more than one area, items that will show a large image
                        // first are steered towards the top of the page.
                        if (AppInfo.isPhone()) {
                            if (!candidate.isImage() && !candidate.isVideo() && !candidate.isAudio()) {
                                if (candidate.isPost()) {
                                    int areaWidth = (int) (width * area.getWidth());
                                    int areaHeight = (int) (height * area.getHeight());
                                    boolean topFullWidth = area.getY(portrait) == 0.0f && area.getWidth(portrait) == 1.0f && areas.size() >= 3;
                                    // Uses the same layout chooser the post view uses, so the
                                    // penalty matches what would actually be drawn. Full bleed is
                                    // only offered when the area or item asks for it and the image
                                    // can show that way.
                                    PostItemView.ItemLayout layout = PostItemView.ItemLayoutChooser.chooseLayout(areaWidth, areaHeight,
                                            areaHeight, candidate,
                                            (area.getFullBleedPortrait() || candidate.getWantsFullPage())
                                                    && candidate.canShowFullBleedImage(area.getWidth(), area.getHeight()),
                                            topFullWidth, false);
                                    if (layout == PostItemView.ItemLayout.FULL_BLEED
                                            || layout == PostItemView.ItemLayout.IMAGE_TOP) {
                                        imageFirst = true;
                                    }
                                }
                            } else {
                                imageFirst = true;
                            }
                            if (imageFirst) {
                                // With 4 or more areas an image-first item gets a mild penalty
                                // anywhere. With fewer areas it is heavily penalised below the
                                // top, except area 1 when that area is at least a third of the
                                // page high.
                                if (areas.size() >= 4) {
                                    candidateScore -= 500;
                                } else if (areaIndex == 1 && area.getHeight() < 0.33f) {
                                    candidateScore -= 10000;
                                } else if (areaIndex > 1) {
                                    candidateScore -= 10000;
                                }
                                if (areas.size() < 4 && areaIndex == 0) {
                                    candidateScore += 100;
                                }
                            }
                        }
                    }
                    // Ties keep the earlier candidate, because only a strictly higher score
                    // replaces the best. The first usable candidate always becomes the best,
                    // however low its score, since bestScore starts at Integer.MIN_VALUE.
                    if (bestItem != null && bestScore >= candidateScore) {
                        candidateScore = bestScore;
                        candidate = bestItem;
                    }
                } else {
                    candidateScore = bestScore;
                    candidate = bestItem;
                }
                position++;
                bestScore = candidateScore;
                bestItem = candidate;
            }
            // The pagebox competes for this area if it has not been placed yet
            if (sidebarGroup != null && !this.pageboxAdded) {
                // The pagebox prefers the right edge. A right-column area scores 40000 and a
                // left-column one -10000. A full-width area (x 0, width 1) gets -10000 + 20000 =
                // 10000.
                int pageboxScore = 20000;
                if (area.getX() == 0.0f) {
                    pageboxScore = -10000;
                }
                if (area.getX() + area.getWidth() > 0.95) {
                    pageboxScore += 20000;
                }
                Resources resources = AppInfo.getResources2();
                // Area size in dp. For example, half of a 1080 px wide screen at density 3 is 180
                // dp.
                int widthDp = (int) (area.getWidth() * width / resources.getDisplayMetrics().density);
                int heightDp = (int) (area.getHeight() * height / resources.getDisplayMetrics().density);
                // A list pagebox wants 300–500 dp width and 500–900 dp height, and a short area
                // costs most (-60000). Other pagebox types only need an area between 150000 and
                // 450000 dp², for example 400 × 600 = 240000.
                if (sidebarGroup.getPageboxHints().type.equals("pageboxList")) {
                    if (widthDp < 300) {
                        pageboxScore -= 30000;
                    }
                    if (widthDp > 500) {
                        pageboxScore -= 30000;
                    }
                    if (heightDp < 500) {
                        pageboxScore -= 60000;
                    }
                    if (heightDp > 900) {
                        pageboxScore -= 10000;
                    }
                } else {
                    int areaSize = heightDp * widthDp;
                    if (areaSize < 150000) {
                        pageboxScore -= 50000;
                    } else if (areaSize > 450000) {
                        pageboxScore -= 50000;
                    }
                }
                // The pagebox replaces the item chosen for this area only when it strictly
                // outscores it. The replaced item stays unused and can still win a later area.
                if (pageboxScore > bestScore) {
                    bestItem = new FeedItem();
                    bestItem.setType("pagebox");
                    bestItem.setId(sidebarGroup.groupId);
                    bestItem.setGroupId(sidebarGroup.groupId);
                    bestItem.setSidebarType(sidebarGroup.getPageboxHints().type);
                    this.pageboxAdded = true;
                    bestScore = pageboxScore;
                }
            }
            // No usable candidate and no pagebox for this area. The page is marked as failed and
            // the remaining areas are left unfilled, so items may hold fewer entries than there
            // are areas.
            if (bestItem == null) {
                this.score = -100000;
                break;
            }
            // Each area's score is floored at -100000 before being summed. Areas scoring 300 and
            // -250000 give 300 + -100000 = -99700.
            this.score = Math.max(-100000, bestScore) + this.score;
            this.items.add(bestItem);
            // For a pagebox this records the sidebar group id, which keeps the same id from being
            // placed again.
            usedIds.add(bestItem.getId());
        }
    }

    // Scores how well the item fits into the given template area; higher is better
    static int scoreItem(int width, int height, SectionPageTemplate.Area area, Section section, FeedItem item, boolean portrait,
            StringBuilder builder) {
        // Prominence scales the cell: above 0.5 it shrinks it (0.6 gives 0.9, 1.0 gives 0.5), and
        // at or below 0.5 it enlarges it (0.3 gives 1.4, 0 gives 2.0). The scoring below therefore
        // treats prominent items as having less room than the area really has. Ads, videos,
        // sections and audio always use 1.0.
        float prominence = item.getProminence();
        float sizeFactor = 1.0f;
        String prominenceStyle = section.getProminenceStyle();
        if (!item.isNativeAd() && !item.isVideo() && !item.isSection() && !item.isAudio()) {
            if (prominenceStyle != null) {
                // A section-wide prominence style overrides each item's own value with 0.3 for low
                // or 0.6 for medium.
                if (prominenceStyle.equals(Section.PROMINENCE_STYLE_LOW)) {
                    prominence = 0.3f;
                } else if (prominenceStyle.equals(Section.PROMINENCE_STYLE_MEDIUM)) {
                    prominence = 0.6f;
                }
            }
            if (prominence > 0.5f) {
                sizeFactor = 1.5f - prominence;
            } else {
                sizeFactor = 2.0f - 2.0f * prominence;
            }
        }
        float areaWidth = area.getWidth(portrait);
        float areaHeight = area.getHeight(portrait);
        float density = AppInfo.getResources2().getDisplayMetrics().density;
        int cellWidth = (int) ((int) (width * areaWidth) * sizeFactor);
        int cellHeight = (int) (sizeFactor * (int) (height * areaHeight));
        int cellWidthDp = (int) (cellWidth / density);
        int cellHeightDp = (int) (cellHeight / density);
        int result;
        // A cell that rounds to zero dp in either direction gets a flat -50000 and no
        // type-specific scoring.
        if (cellWidthDp > 0 && cellHeightDp > 0) {
            float aspect = (float) cellWidth / cellHeight;
            result = 0;
            int screenHeightDp = (int) (height / density);
            // Very short screens are penalised for every item. A 255 dp screen gives -1000 - 20*10
            // = -1200.
            if (screenHeightDp < 275) {
                result = -1000 - (275 - screenHeightDp) * 10;
            }
            boolean fullBleed = portrait && area.getFullBleedPortrait() || !portrait && area.getFullBleedLandscape();
            DisplayMetrics displayMetrics = AppInfo.getResources2().getDisplayMetrics();
            // Roundup items get a base-size score that is added to whatever the type branch below
            // adds, since this check is not part of that else-if chain.
            if (item.isRoundUp()) {
                AreaSize areaSize = new AreaSize();
                areaSize.minWidth = 320;
                areaSize.minHeight = 480;
                result += baseScore(cellWidthDp, cellHeightDp, areaSize, item.getType());
            }
            FeedItem captionItem = item.getCaptionItem();
            // A caption counts only when it has text and the item's own prominence, ignoring the
            // section style, is at least 0.5.
            boolean hasCaption = captionItem != null && !captionItem.getText().isEmpty() && item.getProminence() >= 0.5f;
            if (item.isStatus()) {
                // Status items prefer wide cells: +200 above aspect 1.2 and -200 below 0.8.
                if (aspect > 1.2f) {
                    result += 200;
                }
                if (aspect < 0.8f) {
                    result -= 200;
                }
                FeedItem findOriginal = item.findOriginal();
                String plainText = findOriginal.getPlainText();
                // A status with no text falls back to its first URL. With neither, it gets -10000.
                if ((plainText == null || plainText.length() == 0) && findOriginal.getUrls() != null
                        && !findOriginal.getUrls().isEmpty()) {
                    plainText = (String) findOriginal.getUrls().get(0);
                }
                if (plainText != null) {
                    Pair<Integer, Integer> textSize = measureText(plainText, cellWidthDp, R.dimen.section_status_text_large);
                    int areaAtMedium = textSize.first;
                    int areaAtSize = textSize.second;
                    // Reserves dp for the status chrome: 50 + 60, 15 more for a retweet line and
                    // 90 more for double-chin attribution, before two item spacings are removed
                    // below.
                    int availableHeight = cellHeightDp - 50;
                    if (findOriginal.hasRetweetAttribution()) {
                        availableHeight -= 15;
                    }
                    availableHeight -= 60;
                    if (item.hasDoubleChinAttribution()) {
                        availableHeight -= 90;
                    }
                    int captionAreaAtMedium = 0;
                    int captionAreaAtSize = 0;
                    if (hasCaption) {
                        Pair<Integer, Integer> captionSize = measureText(captionItem.getText(), cellWidthDp, R.dimen.section_status_text_small);
                        captionAreaAtMedium = captionSize.first;
                        captionAreaAtSize = captionSize.second;
                    }
                    float availableHeightF = availableHeight;
                    int usableHeight = Math.max((int) (availableHeightF
                            - AppInfo.getResources2().getDimensionPixelSize(R.dimen.item_space) / density * 2.0f), 1);
                    // Penalises too much empty space. The division is done in integers before
                    // becoming a float. A ratio of 10 gives -10 * 10^1.1 ≈ -125, and ratios are
                    // capped at 100 (about -1585).
                    float fitRatio = cellWidthDp * usableHeight / (captionAreaAtSize + areaAtSize);
                    if (fitRatio >= 4.0f) {
                        result += (int) (-10.0 * Math.pow(Math.min(fitRatio, 100.0f), 1.1));
                    }
                    // Penalises crowding at medium text size. A fill of 1.0 gives -1500, and
                    // anything at or under 0.8 costs nothing.
                    float fill = ((float) captionAreaAtMedium + areaAtMedium) / (cellWidthDp * usableHeight);
                    if (fill > 0.8) {
                        result = (int) (fill * -1500.0f) + result;
                    }
                } else {
                    result -= 10000;
                }
            } else if (item.isImage()) {
                if (item.hasDoubleChinAttribution()) {
                    // From here cellHeight is in pixels and is reduced by the space that
                    // attribution and text will take, leaving the height left for the image.
                    cellHeight = (int) (cellHeight - 90.0f * density);
                }
                if (item.getStrippedTitle() != null) {
                    int titleSizeRes = AppInfo.isTablet2() ? R.dimen.section_item_text_normal
                            : R.dimen.section_status_text_small;
                    int dimensionPixelSize = AppInfo.getResources2().getDimensionPixelSize(titleSizeRes);
                    // Estimates lines as characters over (1.8 × width / text size). With a 900 px
                    // cell and 30 px text that is 54 characters per line, so a 120-character title
                    // takes 3 lines and removes 90 px.
                    cellHeight -= dimensionPixelSize * (int) Math.ceil((float) item.getStrippedTitle().length()
                            / (int) (1.8 * cellWidth / dimensionPixelSize));
                }
                if (item.getPrimaryItem().getPlainText() != null) {
                    int dimensionPixelSize = AppInfo.getResources2()
                            .getDimensionPixelSize(R.dimen.attribution_status_body);
                    cellHeight -= dimensionPixelSize * (int) Math.ceil((float) item.getPrimaryItem().getPlainText().length()
                            / (int) (1.8 * cellWidth / dimensionPixelSize));
                }
                if (fullBleed && item.canShowFullBleedImage(areaWidth, areaHeight)) {
                    result += 250;
                    // A full-bleed image also gets back about 54 dp of height that its chrome
                    // would otherwise use.
                    cellHeight = (int) (cellHeight + 54.0f * density);
                }
                Image availableImage = item.getAvailableImage();
                float cellAspect = (float) cellWidth / cellHeight;
                int aspectScore = 0;
                float imageWidth;
                if (availableImage != null) {
                    imageWidth = availableImage.getOriginal_width();
                } else {
                    imageWidth = 0.0f;
                }
                float imageHeight;
                if (availableImage != null) {
                    imageHeight = availableImage.getOriginal_height();
                } else {
                    imageHeight = 0.0f;
                }
                if (availableImage != null
                        && (availableImage.getOriginal_width() == 0 || availableImage.getOriginal_height() == 0)) {
                    // An image with a zero original dimension is treated as 480 × 320. Having no
                    // image at all instead scores -2 px per px of the larger cell side.
                    imageWidth = 480.0f;
                    imageHeight = 320.0f;
                }
                int imageScore;
                if (imageWidth > 0.0f && imageHeight > 0.0f) {
                    // aspectDiff is the image aspect minus the cell aspect. Near zero scores best:
                    // a diff of 0 gives 100 / 0.07 ≈ 1428. A diff of 0.5 gives -100 + 200 = 100. A
                    // taller image with diff -0.5 gives -600 / 0.5 = -1200.
                    float aspectDiff = imageWidth / imageHeight - cellAspect;
                    if (aspectDiff > 0.2) {
                        aspectScore = (int) (-50.0 / Math.max(0.07, 1.0f - aspectDiff));
                    }
                    int totalScore;
                    if (aspectDiff < -0.07) {
                        totalScore = aspectScore + (int) (-600.0 / Math.max(0.01, aspectDiff + 1.0f));
                    } else {
                        totalScore = aspectScore + (int) (100.0 / Math.max(0.07, aspectDiff));
                    }
                    float widthScale = cellWidth / imageWidth;
                    float heightScale = cellHeight / imageHeight;
                    // Upscaling beyond 3× costs 100 per unit of scale along the larger-scaled
                    // side. For example, a 300 px image in a 1200 px wide cell scales 4× and loses
                    // 400.
                    imageScore = widthScale > 3.0f && widthScale > heightScale ? (int) (-100.0f * widthScale + totalScore)
                            : heightScale > 3.0f ? (int) (heightScale * -100.0f + totalScore) : totalScore;
                } else {
                    imageScore = Math.max(cellWidth, cellHeight) * -2;
                }
                result = imageScore + result;
            } else if (item.isPost()) {
                Image availableImage = item.getAvailableImage();
                result += 150;
                if (fullBleed && item.canShowFullBleedImage(areaWidth, areaHeight)) {
                    result += 100;
                }
                int titleArea;
                int smallTitleArea;
                if (item.getStrippedTitle() != null) {
                    int titleSize = (int) (AppInfo.getResources2().getDimensionPixelSize(R.dimen.section_post_title_large)
                            / density);
                    int smallTitleRes = AppInfo.isTablet2() ? R.dimen.section_post_title_small_tablet
                            : R.dimen.section_post_title_tiny;
                    int smallTitleSize = (int) (AppInfo.getResources2().getDimensionPixelSize(smallTitleRes) / density);
                    // Text area in dp², scaled by the font scale (scaledDensity/density). It is
                    // computed for the full title at the large title size and at the small size,
                    // which serves as the fallback minimum below.
                    titleArea = (int) (titleSize
                            * ((int) Math.ceil((float) item.getStrippedTitle().length() / (int) (1.8 * cellWidthDp / titleSize)) * cellWidthDp)
                            * displayMetrics.scaledDensity / density);
                    smallTitleArea = (int) (smallTitleSize
                            * ((int) Math.ceil((float) item.getStrippedTitle().length() / (int) (1.8 * cellWidthDp / smallTitleSize)) * cellWidthDp)
                            * displayMetrics.scaledDensity / density);
                } else {
                    titleArea = 0;
                    smallTitleArea = 0;
                }
                String strippedExcerptText = item.getStrippedExcerptText();
                if (strippedExcerptText == null) {
                    strippedExcerptText = item.getPrimaryItem().getPlainText();
                }
                int excerptArea;
                int largeExcerptArea;
                if (strippedExcerptText != null) {
                    int largeExcerptSize = (int) (AppInfo.getResources2()
                            .getDimensionPixelSize(R.dimen.section_item_text_excerpt_large) / density);
                    largeExcerptArea = (int) (largeExcerptSize
                            * ((int) Math.ceil((float) strippedExcerptText.length() / (int) (1.8 * cellWidthDp / largeExcerptSize)) * cellWidthDp)
                            * displayMetrics.scaledDensity / density);
                    int excerptSize = (int) (AppInfo.getResources2().getDimensionPixelSize(R.dimen.section_item_text_excerpt)
                            / density);
                    // A fixed excerpt allowance rather than the full text. The first factor is
                    // capped at 2 on phones when the post has an image, and at 5 otherwise.
                    excerptArea = (int) (Math.min(!AppInfo.isTablet2() && availableImage != null ? 2 : 5,
                            (int) (1.8 * cellWidthDp / excerptSize)) * excerptSize * cellWidthDp * displayMetrics.scaledDensity / density);
                } else {
                    excerptArea = 0;
                    largeExcerptArea = 0;
                }
                int contentArea = titleArea + largeExcerptArea;
                // Adds the image's area in dp² when drawn at most cell-width wide and at most
                // twice its original width, keeping its aspect ratio. Images are ignored at
                // prominence 0.25 or below.
                if (availableImage != null && availableImage.hasValidDimensions() && prominence > 0.25f) {
                    int imageWidth = Math.min(cellWidth, availableImage.getOriginal_width() * 2);
                    contentArea += (int) ((double) imageWidth / availableImage.getOriginal_width()
                            * availableImage.getOriginal_height() * imageWidth / density / density);
                }
                boolean showsPrimaryItem = prominence >= 0.5f && item.getPrimaryItem() != item;
                boolean hasAttribution = item.hasDoubleChinAttribution() || showsPrimaryItem;
                int captionAreaAtMedium;
                int captionAreaAtSize;
                // On phones, attribution rows take fixed heights off the cell (100 dp, plus 80 for
                // double chin and 140 for a service item with text), and only then is the caption
                // measured.
                if (AppInfo.isPhone() && hasAttribution) {
                    cellHeightDp -= 100;
                    if (item.hasDoubleChinAttribution()) {
                        cellHeightDp -= 80;
                    }
                    if (item.hasServiceItem() && !MathUtil.isEmpty(item.getPrimaryItem().getPlainText())) {
                        cellHeightDp -= 140;
                    }
                    if (hasCaption) {
                        Pair<Integer, Integer> captionSize = measureText(captionItem.getText(), cellWidthDp, R.dimen.section_status_text_small);
                        captionAreaAtMedium = captionSize.first;
                        captionAreaAtSize = captionSize.second;
                    } else {
                        captionAreaAtMedium = 0;
                        captionAreaAtSize = 0;
                    }
                } else {
                    captionAreaAtMedium = 0;
                    captionAreaAtSize = 0;
                }
                // fitRatio is the cell area over what the full content needs.
                float fitRatio = cellWidthDp * cellHeightDp / ((float) captionAreaAtSize + contentArea);
                // A cell with no height left after attribution is all but excluded.
                if (cellHeightDp <= 0) {
                    result -= 100000;
                } else if (fitRatio >= 1.0f) {
                    // Everything fits, so only empty space is penalised: 500 per unit of spare
                    // ratio, capped at 18. A ratio of 3 gives -1000, and the worst case is -9000.
                    result = (int) (Math.min(fitRatio - 1.0f, 18.0f) * -500.0f) + result;
                } else {
                    // The content does not fit, so the minimum is checked instead: the small
                    // title, the excerpt allowance and a fixed image allowance of 87500 dp² on
                    // tablets or 55000 dp² on phones.
                    float minimumArea = smallTitleArea + excerptArea;
                    if (item.getImageUrl() != null && prominence > 0.25f) {
                        if (AppInfo.isTablet2()) {
                            minimumArea += 87500.0f;
                        } else {
                            minimumArea += 55000.0f;
                        }
                    }
                    float fill = (minimumArea + captionAreaAtMedium) / (cellWidthDp * cellHeightDp);
                    if (fill >= 0.5) {
                        // The penalty climbs steeply as fill grows. A fill of 1.0 gives -100 / 0.3
                        // ≈ -333, and from 1.25 upwards the divisor floors at 0.01, giving -10000.
                        result += (int) (-100.0 / Math.max(1.5 - fill * 1.2, 0.01));
                        new StringBuilder("tooSmall(").append(fill).append(")");
                    }
                }
            } else if (item.isVideo()) {
                AreaSize areaSize = new AreaSize();
                areaSize.minWidth = 325;
                areaSize.minHeight = 400;
                areaSize.maxWidth = 450;
                areaSize.maxHeight = 600;
                result = baseScore(cellWidthDp, cellHeightDp, areaSize, item.getType()) + result;
            } else if (item.isAudio()) {
                AreaSize areaSize = new AreaSize();
                areaSize.minWidth = 300;
                areaSize.minHeight = 450;
                areaSize.maxWidth = 450;
                areaSize.maxHeight = 600;
                result = baseScore(cellWidthDp, cellHeightDp, areaSize, item.getType()) + result;
            } else if (item.isSection()) {
                AreaSize areaSize = new AreaSize();
                areaSize.minWidth = 300;
                areaSize.minHeight = AppInfo.isTablet2() ? 500 : 450;
                areaSize.maxWidth = 450;
                areaSize.maxHeight = 600;
                result = baseScore(cellWidthDp, cellHeightDp, areaSize, item.getType()) + result;
            } else if (item.isNativeAd()) {
                // A native ad is scored as the item it refers to, plus 100. That replaces the
                // result built so far, though the recursive call applies its own short-screen
                // penalty. Cells under 290 dp high lose 50 per missing dp.
                result = scoreItem(width, height, area, section, item.getRefersTo(), portrait, builder) + 100;
                if (cellHeightDp < 290) {
                    result += (cellHeightDp - 290) * 50;
                }
            } else if (item.isRateMe()) {
                AreaSize areaSize = new AreaSize();
                areaSize.minWidth = 360;
                areaSize.minHeight = 310;
                areaSize.maxWidth = 600;
                areaSize.maxHeight = 380;
                result = baseScore(cellWidthDp, cellHeightDp, areaSize, item.getType()) + result;
            } else if (item.isVideoAd()) {
                AreaSize areaSize = new AreaSize();
                areaSize.minWidth = 300;
                areaSize.minHeight = 450;
                areaSize.maxWidth = 450;
                areaSize.maxHeight = 600;
                if (item.getVAST() != null) {
                    MediaFile mediaFile = VastUtil.selectMediaFile(VastUtil.parse(item.getVAST()));
                    if (mediaFile != null) {
                        // When the ad's VAST media file is known, the height range follows the
                        // video's aspect at the cell width. A 640 × 360 file in a 400 dp wide cell
                        // wants 225–375 dp. The minimum width never exceeds the cell width, so
                        // width is never scored as too narrow.
                        areaSize.minWidth = Math.min(cellWidthDp, 300);
                        areaSize.maxWidth = Math.min(cellWidthDp, 450);
                        areaSize.minHeight = mediaFile.getHeight() * cellWidthDp / mediaFile.getWidth();
                        areaSize.maxHeight = mediaFile.getHeight() * cellWidthDp / mediaFile.getWidth() + 150;
                    }
                }
                result = baseScore(cellWidthDp, cellHeightDp, areaSize, item.getType()) + result;
            } else {
                // Any type not handled above is strongly discouraged but can still win if nothing
                // else is usable.
                result -= 10000;
            }
        } else {
            result = -50000;
        }
        return result;
    }

    // Returns the text area at the medium text size first and at the given text size second
    private static Pair<Integer, Integer> measureText(CharSequence text, int cellWidth, int viewSize) {
        Resources resources = AppInfo.getResources2();
        DisplayMetrics dm = resources.getDisplayMetrics();
        float density = dm.density;
        // Both sizes are converted to dp so the results share the units of cellWidth.
        int fontSizeLarge = (int) (resources.getDimensionPixelSize(viewSize) / density);
        int fontSizeMedium = (int) (resources.getDimensionPixelSize(R.dimen.text_size_medium) / density);
        // Characters per line are width over font size over 0.8, and there is always at least one
        // line. For a 300 dp cell with 20 dp text that is 18 per line, so 100 characters take 6
        // lines, giving 20 × 6 × 300 = 36000 dp² at font scale 1.
        int areaLarge = (int) (fontSizeLarge
                * (Math.max((int) Math.ceil((float) text.length() / (int) ((float) cellWidth / fontSizeLarge / 0.8f)), 1) * cellWidth)
                * dm.scaledDensity / density);
        int areaMedium = (int) (fontSizeMedium
                * (Math.max((int) Math.ceil((float) text.length() / (int) ((float) cellWidth / fontSizeMedium / 0.8f)), 1) * cellWidth)
                * dm.scaledDensity / density);
        return new Pair<>(areaMedium, areaLarge);
    }

    /**
     * Returns 150 inside the range. Each dp below a minimum costs 500 and each dp above a maximum
     * costs 50, with width and height penalties added. For example, 280 × 500 dp against a 300–450
     * × 450–600 range gives -20 × 500 + 150 = -9850.
     */
    private static int baseScore(int cellWidth, int cellHeight, AreaSize size, String type) {
        new StringBuilder().append(type).append("-base");
        int score = 150;
        if (cellWidth < size.minWidth) {
            score = (cellWidth - size.minWidth) * 500 + 150;
        } else if (cellWidth > size.maxWidth) {
            score = (size.maxWidth - cellWidth) * 50 + 150;
        }
        if (cellHeight < size.minHeight) {
            score += (cellHeight - size.minHeight) * 500;
        } else if (cellHeight > size.maxHeight) {
            score += (size.maxHeight - cellHeight) * 50;
        }
        return score;
    }

    /**
     * Returns true for a page with no items.
     */
    public final boolean allOfType(String str) {
        for (FeedItem feedItem : this.items) {
            if (!feedItem.isType(str)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final String toString() {
        // One line with the template name, the franchise item id or "none", then each item's type,
        // description and id, separated by tabs.
        StringBuilder stringBuilder = new StringBuilder(this.template.getName());
        stringBuilder.append("franchise: ").append(this.franchise != null ? this.franchise.item.getId() : "none");
        int i = 0;
        for (FeedItem feedItem : this.items) {
            i++;
            stringBuilder.append("\tItem ").append(i).append(": ");
            stringBuilder.append(feedItem.getType());
            stringBuilder.append(", ");
            stringBuilder.append(AvatarLoader.describeItem(feedItem));
            stringBuilder.append(", ");
            stringBuilder.append(feedItem.getId());
        }
        return stringBuilder.toString();
    }

    SectionGroup(Parcel parcel) {
        this.franchise = null;
        // Reads the single Bundle written by writeToParcel; the keys must match exactly.
        Bundle readBundle = parcel.readBundle(getClass().getClassLoader());
        String string = readBundle.getString("template");
        String[] stringArray = readBundle.getStringArray("itemIds");
        String string2 = readBundle.getString("sectionId");
        this.pageType = PageType.valueOf(readBundle.getString("pageType"));
        // The template name and item ids are required. An unknown template name is reported before
        // the same exception is thrown.
        if (string == null || stringArray == null) {
            throw new IllegalArgumentException("Not enough information to unparcel group");
        }
        SectionPageTemplate findTemplateByName = AppInfo.findTemplateByName(string);
        if (findTemplateByName == null) {
            IllegalArgumentException illegalArgumentException = new IllegalArgumentException("Couldn't find template");
            FlipboardUtils.reportCrash(illegalArgumentException, "Template name was " + string);
            throw illegalArgumentException;
        }
        this.template = findTemplateByName;
        this.items = new ArrayList<>(stringArray.length);
        Section userSection = FlipboardManager.instance.getUser().findSectionById(string2);
        // A section the user no longer has is replaced by a bare Section with the saved id, so
        // item lookups below run against that bare section.
        if (userSection == null && string2 != null) {
            userSection = new Section(string2, null, null, null, null, false);
        }
        this.section = userSection;
        if (this.section != null) {
            for (String itemId : stringArray) {
                FeedItem findItemById = this.section.findItemById(itemId);
                // The saved pagebox JSON is removed after the first miss. Only the first id that
                // cannot be found in the section can be restored from it, and later misses become
                // placeholders.
                if (findItemById == null) {
                    String pageboxItemJson = readBundle.getString("pageboxItem");
                    if (pageboxItemJson != null) {
                        findItemById = JsonParser.fromJson(pageboxItemJson, FeedItem.class);
                    }
                    readBundle.remove("pageboxItem");
                }
                // Ids that cannot be resolved become a "sync failed, try again later" post, so the
                // page keeps its item count.
                if (findItemById == null) {
                    findItemById = new FeedItem("post");
                    findItemById.setTitle(AppInfo.getApplication().getString(R.string.sync_failed));
                    findItemById.setStrippedExcerptText(AppInfo.getApplication().getString(R.string.please_try_again_later));
                }
                this.items.add(findItemById);
            }
        }
        this.score = readBundle.getInt("score");
        String pageboxJson = readBundle.getString("pagebox");
        SidebarGroup sidebarGroup = pageboxJson != null ? JsonParser.fromJson(pageboxJson, SidebarGroup.class) : null;
        Bundle bundle = readBundle.getBundle("franchiseMeta");
        if (bundle != null) {
            String franchiseSectionId = bundle.getString("franchiseGroupItemSectionId");
            Section franchiseSection = FlipboardManager.instance.getUser().findSectionById(franchiseSectionId);
            FeedItem franchiseItem;
            FranchiseInfo franchiseInfo;
            // The franchise is restored only when both its section and its item can still be
            // found. Otherwise the page has no franchise.
            if (franchiseSection != null && (franchiseItem = franchiseSection.findItemById(bundle.getString("franchiseGroupItemId"))) != null) {
                franchiseInfo = new FranchiseInfo(franchiseItem);
                franchiseInfo.pageInFranchise = bundle.getInt("pageInFranchise");
                franchiseInfo.totalPagesInFranchise = bundle.getInt("totalPagesInFranchise");
                franchiseInfo.remoteId = bundle.getString("remoteid");
                franchiseInfo.title = bundle.getString("title");
                franchiseInfo.footerTitle = bundle.getString("footerTitle");
            } else {
                franchiseInfo = null;
            }
            this.franchise = franchiseInfo;
        }
        // transient and display state (dirty, count, highlighted, hideHeader, pageboxAdded) is not
        // saved and comes back at its default.
        this.pagebox = sidebarGroup;
        this.adSource = null;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        Bundle bundle = new Bundle();
        bundle.putString("template", this.template.getName());
        String[] strArr = new String[this.items.size()];
        int i2 = 0;
        for (FeedItem feedItem : this.items) {
            // Null items and items without a type are skipped, and the id array is trimmed to the
            // count written. A restored page can therefore have fewer items.
            if (!(feedItem == null || feedItem.getType() == null)) {
                strArr[i2] = feedItem.getId();
                i2++;
                if (feedItem.isPagebox()) {
                    // The pagebox item's toString output is read back with JsonParser.fromJson, so
                    // the round trip depends on it being JSON. If several pagebox items exist,
                    // only the last is kept.
                    bundle.putString("pageboxItem", feedItem.toString());
                }
            }
        }
        bundle.putStringArray("itemIds", Arrays.copyOf(strArr, i2));
        bundle.putInt("score", this.score);
        if (this.section != null) {
            // The section is identified by its table-of-contents remote id, which findSectionById
            // matches on restore.
            bundle.putString("sectionId", this.section.tocSection.getRemoteid());
        }
        if (this.pagebox != null) {
            bundle.putString("pagebox", this.pagebox.toString());
        }
        if (this.franchise != null) {
            FranchiseInfo franchiseInfo = this.franchise;
            Bundle bundle2 = new Bundle();
            bundle2.putString("franchiseGroupItemId", franchiseInfo.item.getId());
            bundle2.putString("franchiseGroupItemSectionId", franchiseInfo.item.getSectionID());
            bundle2.putString("title", franchiseInfo.title);
            bundle2.putString("footerTitle", franchiseInfo.footerTitle);
            bundle2.putString("remoteid", franchiseInfo.remoteId);
            bundle2.putInt("pageInFranchise", franchiseInfo.pageInFranchise);
            bundle2.putInt("totalPagesInFranchise", franchiseInfo.totalPagesInFranchise);
            bundle.putBundle("franchiseMeta", bundle2);
        }
        // Written as the enum name, which the Parcel constructor passes to PageType.valueOf.
        bundle.putString("pageType", this.pageType.name());
        parcel.writeBundle(bundle);
    }

    /**
     * Used to attach franchise details after the page is built, since every constructor except the
     * Parcel one leaves franchise null.
     */
    final void setFranchise(FranchiseInfo franchiseInfo) {
        this.franchise = franchiseInfo;
    }

    public final boolean getPageboxAdded() {
        return this.pageboxAdded;
    }

    // Preferred cell size range in dp for an item type
    static final class AreaSize {
        public int minWidth;
        public int minHeight;
        public int maxWidth;
        public int maxHeight;
    }

    /**
     * REGULAR pages come from the grouping and pagebox constructors and AD from the ad
     * constructor. The rest are passed in through the PageType or single-item constructors.
     */
    public enum PageType {
        REGULAR,
        LOADING,
        NO_CONTENT,
        AD,
        FAVORITE_COVER
    }
}
