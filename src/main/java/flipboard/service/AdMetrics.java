package flipboard.service;

import android.graphics.Point;

import java.util.List;

import e.f_2;
import flipboard.model.Ad;
import flipboard.model.Image;
import flipboard.toolbox.events.EventBus;
import flipboard.util.Log2;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Reports what a user did with an ad's item (a like, a share) by calling the ad's metric URL
 * for that action, retried on server errors (see {@link FlapApi.UrlRequest}).
 *
 * An instance ({@link #createForSection}) keeps a section's ad state: how many pages and items the
 * user has seen since the last ad, and the full-page ad waiting for its page. Ads reach it through
 * {@link #onAdReceived}; this build asks no ad server for them.
 */
public final class AdMetrics {
    public static final Log2 log = Log2.create("ads");

    /** The ads shown on screen, one event each time a page with an ad is shown. */
    public static final AdEvents adEvents = new AdEvents();

    public static final class AdEvents {
        private final EventBus<Ad> bus = new EventBus<>();

        public void post(Ad ad) {
            bus.post(ad);
        }

        public f_2<Ad> observe() {
            return bus.asObservable();
        }
    }

    /** The size of the page that ads are laid out on. */
    public interface ScreenSizeProvider {
        Point getSize();
    }

    /** An ad on a page of its own, and the asset it shows there. */
    public static class AdDisplayInfo {
        public final Ad ad;
        public final Image asset;

        public AdDisplayInfo(Ad ad, Image asset) {
            this.ad = ad;
            this.asset = asset;
        }
    }

    /** A companion ad with the asset that fits the page. */
    public static class AdAsset extends AdDisplayInfo {
        public AdAsset(Ad companionAd, Image asset) {
            super(companionAd, asset);
        }
    }

    private final String remoteId;
    private final ScreenSizeProvider sizeProvider;
    private final Function1<? super Ad, Unit> onAd;
    private Ad pendingFullPageAd;
    private int pagesSinceLastAd;
    private int itemsSinceLastAd;
    private int lastPage = -1;
    private boolean destroyed;
    /** The pages seen since the last ad was shown. */
    public int metrics;

    private AdMetrics(String remoteId, ScreenSizeProvider sizeProvider, Function1<? super Ad, Unit> onAd) {
        this.remoteId = remoteId;
        this.sizeProvider = sizeProvider;
        this.onAd = onAd;
    }

    public static AdMetrics createForSection(String remoteId, ScreenSizeProvider sizeProvider, Function1<? super Ad, Unit> onAd) {
        return new AdMetrics(remoteId, sizeProvider, onAd);
    }

    /** An ad for this section: a full-page one waits for its page; each is handed to the section. */
    public void onAdReceived(Ad ad) {
        if (destroyed || ad == null) {
            return;
        }
        if (!ad.isNative()) {
            pendingFullPageAd = ad;
        }
        onAd.invoke(ad);
    }

    public int adMetrics() {
        return pagesSinceLastAd;
    }

    public int itemsSinceLastAd() {
        return itemsSinceLastAd;
    }

    public boolean isFullPage() {
        return pendingFullPageAd != null;
    }

    /**
     * The user reached a page (itemOffset items into the section). Returns the waiting full-page
     * ad, placed on the page after this one, once enough pages have passed since the last ad.
     */
    public AdDisplayInfo onPageShown(int page, int itemOffset, Object unused) {
        Ad ad = pendingFullPageAd;
        if (ad == null || pagesSinceLastAd < ad.min_pages_before_shown) {
            return null;
        }
        pendingFullPageAd = null;
        ad.page = page + 1;
        Point size = sizeProvider.getSize();
        return new AdDisplayInfo(ad, ad.getBestAssetToDisplay(size.x, size.y, false));
    }

    /** The user landed on a page: counts it, or restarts the counts when the page holds an ad. */
    public void onPageViewed(int page, Ad ad, int itemCount, Object unused) {
        if (page == lastPage) {
            return;
        }
        lastPage = page;
        if (ad != null) {
            pagesSinceLastAd = 0;
            itemsSinceLastAd = 0;
            adEvents.post(ad);
        } else {
            pagesSinceLastAd++;
            itemsSinceLastAd += itemCount;
        }
        metrics = pagesSinceLastAd;
    }

    public void destroy() {
        destroyed = true;
        pendingFullPageAd = null;
    }

    /**
     * Nothing is sent for an ad that has no URL for the action. addExperiments is passed on to
     * the request.
     */
    public static void track(String metricUrl, Object ad, boolean addExperiments) {
        if (metricUrl == null) {
            return;
        }
        FlipboardManager.log.debug("ad metric %s for %s", metricUrl, ad);
        FlapApi.UrlRequest request = FlipboardManager.INSTANCE.new UrlRequest(FlipboardManager.INSTANCE.getUser());
        request.addExperiments = addExperiments;
        request.setUrl(metricUrl);
    }

    /** A tap on an ad item: its click URL and each of its click-tracking URLs. */
    public static void trackClick(String clickValue, List<String> clickTrackingUrls, Ad ad) {
        track(clickValue, ad, true);
        if (clickTrackingUrls != null) {
            for (String url : clickTrackingUrls) {
                track(url, ad, false);
            }
        }
    }

    public static void trackTapToExpand(String url, Ad ad, boolean addExperiments) {
        track(url, ad, addExperiments);
    }

    public static void trackImpression(String url, Ad ad, boolean addExperiments) {
        track(url, ad, addExperiments);
    }

    /** How long an ad's page was on screen, with the page's item count and how often the ad was seen. */
    public static void trackViewed(String url, long durationMs, int itemCount, int viewCount) {
        if (url == null) {
            return;
        }
        String separator = url.contains("?") ? "&" : "?";
        track(url + separator + "duration=" + durationMs + "&items=" + itemCount + "&views=" + viewCount, null, false);
    }
}
