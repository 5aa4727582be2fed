/*
 * Displays one ad tile. It picks the asset best suited to its current size and loads it into the
 * media view or a letterbox image. It also maps the asset's hot spots to screen rectangles and
 * turns taps inside them into video launches or click-through URLs with click tracking. Visibility
 * changes drive both a viewability tracker and a ViewTimer. From onStart until onTimeSpent it
 * subscribes to the ad click bus, counts posts of this ad and reports that count with the viewed
 * metric. bindAd and setVideoInfo must run after inflation, because they use the button group and
 * supply the ad and video info the touch handler reads.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.AdMetrics;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.events.ActionSubscriber;
import flipboard.toolbox.listeners.FeedItemHost;
import flipboard.util.AdViewabilityTracker;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;
import flipboard.util.VideoLauncher;
import flipboard.util.ViewTimer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import rx.Observable;
import rx.Subscription;

public class AdItemView extends FrameLayout implements SectionItem, FeedItemHost, ViewTimer.ViewTimerListener {
    /**
     * Shared paint for drawing hot-spot rectangles in debug mode. It is set up once in the static
     * block, filled and stroked at alpha 100 of 255.
     */
    private static final Paint hotSpotPaint = new Paint(1);
    FLMediaView mediaView;
    ImageView letterboxView;
    AdButtonGroup buttonGroup;
    /**
     * True from a down event until the matching up or cancel, so an up acts only when the press
     * started on this view.
     */
    boolean pressed;
    Ad.Asset asset;
    FeedItem item;
    /**
     * Screen-space rectangle for each hot spot of the current asset. It is null when the asset has
     * none or the view has not yet been sized.
     */
    Map<RectF, Ad.HotSpot> hotSpots;
    Ad ad;
    AdMetrics.AdDisplayInfo adData;
    private Section section;
    private List<String> clickTrackingUrls;
    private Ad.VideoInfo videoInfo;
    private Subscription subscription;
    private com.c.a.a.a_2 viewTracker;
    private long lastViewTime;
    private String sourceTag;
    /**
     * Counts how often this ad is posted to the click bus while subscribed, and is reset in
     * onStart.
     */
    private AtomicInteger visibleCount = new AtomicInteger(0);
    private final ViewTimer visibilityHelper = new ViewTimer(this);

    static {
        hotSpotPaint.setColor(-16711936);
        hotSpotPaint.setAlpha(100);
        hotSpotPaint.setStrokeWidth(2.0f);
        hotSpotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public AdItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // setWillNotDraw(false) lets draw run, so debug hot spots can be painted over the
        // children.
        setClipToPadding(false);
        setWillNotDraw(false);
    }

    /**
     * The button group is shown with the ad's button info, click tracking URLs and video info, or
     * hidden when the ad has no buttons. clickTrackingUrls also becomes the fallback list for hot
     * spots.
     */
    public final void bindAd(Section section, AdMetrics.AdDisplayInfo adDisplayInfo, String str) {
        this.sourceTag = str;
        this.adData = adDisplayInfo;
        this.clickTrackingUrls = adDisplayInfo.ad.click_tracking_urls;
        Ad.ButtonInfo buttonInfo = adDisplayInfo.ad.getButtonInfo();
        if (buttonInfo != null) {
            this.buttonGroup.setButtonInfo(section, buttonInfo, this.clickTrackingUrls);
            this.buttonGroup.setVideoInfo(adDisplayInfo.ad);
            this.buttonGroup.setVisibility(0);
        } else {
            this.buttonGroup.setVisibility(8);
        }
    }

    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        this.mediaView = (FLMediaView) findViewById(R.id.image);
        this.buttonGroup = (AdButtonGroup) findViewById(R.id.ad_buttons);
        this.mediaView.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.tile_border_default, null));
        // Enabling the media view tree is queued onto the main thread instead of done inline.
        FlipboardManager.instance.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                FlipboardUtils.setEnabledRecursive(AdItemView.this.mediaView, true);
            }
        });
    }

    @Override
    public final void setItem(Section section, FeedItem feedItem) {
        this.item = feedItem;
        this.section = section;
        // The item is also stored as the view tag, so code holding only the view can find its
        // item.
        setTag(feedItem);
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final View getViewForAction(int i) {
        return null;
    }

    @Override
    public final void setOnActionClickListener(int i, OnClickListener onClickListener) {
    }

    @Override
    public final boolean supportsAction(int i) {
        return false;
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        // Runs only when size or position changed. The work is posted so it runs after layout,
        // when getWidth and getHeight report the new size.
        if (z) {
            post(new Runnable() {
                @Override
                public final void run() {
                    AdItemView adItemView = AdItemView.this;
                    int width = adItemView.getWidth();
                    int height = adItemView.getHeight();
                    // A zero width or height skips everything, so no asset is chosen until the
                    // view has real dimensions.
                    if (width > 0 && height > 0) {
                        adItemView.adData.asset = adItemView.adData.ad.getBestAssetToDisplay(width, height, true);
                        // Hot-spot rectangles are rebuilt on every sized pass, since they depend on
                        // the asset's scale factor for the current size.
                        if (adItemView.asset != adItemView.adData.asset) {
                            adItemView.asset = adItemView.adData.asset;
                            adItemView.ad = adItemView.adData.ad;
                        }
                        // Hot spots are cleared first, so an asset without hot spots keeps none
                        // from an earlier asset.
                        adItemView.hotSpots = null;
                        if (adItemView.asset != null && adItemView.asset.hot_spots != null) {
                            // Each hot spot is converted with the asset's scale factor for this
                            // size, and the map is keyed by the resulting rectangle.
                            float scaleFactor = adItemView.asset.getScaleFactor(width, height);
                            adItemView.hotSpots = new ArrayMap<>(adItemView.asset.hot_spots.size());
                            for (Ad.HotSpot hotSpot : adItemView.asset.hot_spots) {
                                adItemView.hotSpots.put(adItemView.asset.getHotspotScreenRectF(hotSpot, scaleFactor, width, height), hotSpot);
                            }
                        }
                        if (adItemView.asset != null) {
                            // An asset with a URL loads into the media view. Otherwise a drawable
                            // asset is shown in a full-size letterbox image view.
                            if (adItemView.asset.url != null) {
                                ImageManager.with(adItemView.getContext()).load(adItemView.asset.url).into(adItemView.mediaView);
                            } else if (adItemView.asset.drawable != null) {
                                // The letterbox view is created once and reused, so its scale type
                                // comes from the asset present at creation: fit-center when
                                // letterboxing is allowed, center-crop otherwise.
                                if (adItemView.letterboxView == null) {
                                    adItemView.letterboxView = new ImageView(adItemView.getContext());
                                    if (adItemView.asset.allowLetterbox) {
                                        adItemView.letterboxView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    } else {
                                        adItemView.letterboxView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    }
                                    adItemView.addView(adItemView.letterboxView, new FrameLayout.LayoutParams(-1, -1));
                                    // Keeps the buttons above the newly added letterbox view.
                                    adItemView.buttonGroup.bringToFront();
                                }
                                adItemView.letterboxView.setImageDrawable(adItemView.asset.drawable);
                                if (adItemView.asset.drawable instanceof BitmapDrawable) {
                                    BitmapDrawable bitmapDrawable = (BitmapDrawable) adItemView.asset.drawable;
                                    // Dark gray is the fallback background when the palette finds
                                    // no muted swatch. Drawables that are not bitmaps keep
                                    // whatever background is already set.
                                    int c = ContextCompat.getColor(adItemView.getContext(), R.color.gray_dark);
                                    // Fills the letterbox with a color taken from the ad image
                                    Palette palette = Palette.from(bitmapDrawable.getBitmap()).generate();
                                    Target target = Target.MUTED;
                                    Palette.Swatch swatch = palette.getSwatchForTarget(target);
                                    if (swatch != null) {
                                        c = swatch.getRgb();
                                    }
                                    adItemView.letterboxView.setBackgroundColor(c);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean z;
        // action is reused as a flag: 1 means this view handled the tap and consumes it, 0 means
        // the event goes to the FrameLayout handler. Cases 0, 1 and 3 are MotionEvent down, up and
        // cancel.
        int action = motionEvent.getAction();
        switch (action) {
            case 0:
                this.pressed = true;
                action = 0;
                break;
            case 1:
                if (this.pressed) {
                    // Taps on hot spots are ignored while a roadblock is active.
                    if (!FlipboardManager.instance.isRoadblockActive()) {
                        Ad.HotSpot hotSpot;
                        Map.Entry<RectF, Ad.HotSpot> entry = null;
                        if (this.hotSpots != null) {
                            // Takes the first rectangle in map iteration order that contains the
                            // touch point, which matters when hot spots overlap.
                            Iterator<Map.Entry<RectF, Ad.HotSpot>> it = this.hotSpots.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<RectF, Ad.HotSpot> candidate = it.next();
                                if (candidate.getKey().contains(motionEvent.getX(), motionEvent.getY())) {
                                    entry = candidate;
                                    break;
                                }
                            }
                        }
                        if (entry == null) {
                            hotSpot = null;
                        } else {
                            hotSpot = entry.getValue();
                        }
                        if (hotSpot != null) {
                            // The hot spot's own tracking URLs take precedence, and the view-wide
                            // list is the fallback.
                            List<String> list = hotSpot.click_tracking_urls == null ? this.clickTrackingUrls : hotSpot.click_tracking_urls;
                            // Video hot spots track the tap-to-expand metric and launch the video
                            // when it has a URL. The tap is consumed either way.
                            if (hotSpot.video_supported && this.videoInfo != null) {
                                if (this.ad.metric_values != null) {
                                    AdMetrics.track(this.ad.metric_values.tap_to_expand, this.ad, true);
                                }
                                if (this.videoInfo.url != null) {
                                    VideoLauncher.startVideoAd(getContext(), this.videoInfo, this.section);
                                }
                                action = 1;
                            } else if (hotSpot.click_url != null) {
                                AdMetrics.openClickUrl((FlipboardActivity) getContext(), this.section, this.ad, hotSpot.click_url);
                                AdMetrics.trackClick(hotSpot.click_value, list, this.ad);
                                action = 1;
                            } else {
                                // A hot spot with neither video nor a click URL does not consume
                                // the tap.
                                action = 0;
                            }
                            // For ads with dfpAd, any tapped hot spot posts the ad to the click
                            // bus, which raises visibleCount while subscribed. It also forwards
                            // the click with the asset's id.
                            if (this.ad.dfpAd != null) {
                                AdMetrics.adClickBus.post(this.ad);
                                this.ad.dfpAd.performClick(this.asset.dfp_asset_id);
                            }
                        } else {
                            action = 0;
                        }
                    } else {
                        action = 0;
                    }
                    // pressed is cleared after any up that followed a press.
                    this.pressed = false;
                    break;
                }
                action = 0;
                break;
            case 3:
                if (this.pressed) {
                    this.pressed = false;
                }
                action = 0;
                break;
            default:
                action = 0;
                break;
        }
        if (action == 0) {
            z = super.onTouchEvent(motionEvent);
        } else {
            z = true;
        }
        return z;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Hot-spot rectangles are painted over the content only when debug display is enabled.
        if (this.hotSpots != null && AdMetrics.isHotSpotDebugEnabled()) {
            for (Map.Entry<RectF, Ad.HotSpot> entry : this.hotSpots.entrySet()) {
                canvas.drawRect(entry.getKey(), hotSpotPaint);
            }
        }
    }

    @Override
    public final boolean onPageVisibilityChanged(boolean z) {
        this.visibilityHelper.onStateChange(z);
        // Time since the previous visibility change, or 0 on the first call. For example, changes
        // at 1000 ms and 4500 ms elapsed give 3500.
        long j = this.lastViewTime != 0 ? SystemClock.elapsedRealtime() - this.lastViewTime : 0;
        // The returned tracker is stored and passed back on the next change, so the same tracker
        // is reused.
        this.viewTracker = AdViewabilityTracker.track(this, this.viewTracker, this.ad, z, this.section, j, this.sourceTag);
        this.lastViewTime = SystemClock.elapsedRealtime();
        return z;
    }

    @Override
    public final void onStart() {
        this.visibleCount.set(0);
        Observable observable = AdMetrics.adClickBus.events();
        this.subscription = observable.subscribe(new ActionSubscriber() {
            @Override
            public final void onNext(Object obj) {
                // Compares by identity, so only posts of this exact Ad object are counted.
                if (((Ad) obj) == AdItemView.this.ad) {
                    AdItemView.this.visibleCount.incrementAndGet();
                }
            }
        });
    }

    @Override
    public final void onTimeSpent(long j) {
        AdMetricValues metricValues = this.ad.getMetricValues();
        if (!(metricValues == null || metricValues.viewed == null)) {
            int i = this.visibleCount.get();
            // A count of zero is sent as null instead of 0.
            AdMetrics.trackViewedMetric(metricValues.viewed, j, null, i == 0 ? null : Integer.valueOf(i));
        }
        // Ends the click-bus subscription started in onStart, so counting stops until the next
        // onStart.
        if (this.subscription != null) {
            this.subscription.unsubscribe();
            this.subscription = null;
        }
    }
}
