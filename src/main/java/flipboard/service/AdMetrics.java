package flipboard.service;

import android.graphics.Point;

import java.util.List;

import flipboard.model.Ad;
import flipboard.model.Image;
import flipboard.toolbox.events.EventBus;
import flipboard.util.Log2;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rx.Observable;

/**
 * Reports what a user did with an ad's item (a like, a share) by calling the ad's metric URL
 * for that action, retried on server errors (see {@link FlapApi.UrlRequest}).
 *
 * An instance ({@link #createForSection}) keeps a section's ad state: how many pages and items the
 * user has seen since the last ad, and the full-page ad waiting for its page. Ads reach it through
 * {@link #onAdReceived}: the section's ads, asked of the ad server when its pages start.
 */
public final class AdMetrics {
    public static final Log2 log = Log2.create("ads");

    /** The ads shown on screen, one event each time a page with an ad is shown. */
    public static final AdEvents adEvents = new AdEvents();

    /** {@link #adEvents}, under the name the ad tile posts its taps on an ad network's ad to. */
    public static final AdEvents adClickBus = adEvents;

    public static final class AdEvents {
        private final EventBus<Ad> bus = new EventBus<>();

        public void post(Ad ad) {
            bus.post(ad);
        }

        public Observable<Ad> events() {
            return bus.asObservable();
        }

        public Observable<Ad> observe() {
            return bus.asObservable();
        }

        public Observable<Ad> asObservable() {
            return bus.asObservable();
        }
    }

    /** The kinds of ad events {@link #trackEvent} reports: the ad server's (FlintHelper's). */
    public interface EventType {
        FlintHelper.EventType IMPRESSION = FlintHelper.EventType.IMPRESSION;
    }

    /** An ad event: its value goes to the ad server as that kind of event, and each of the ad's own URLs for it is called. */
    public static void trackEvent(String value, FlintHelper.EventType type, List<String> urls) {
        FlintHelper.recordEvent(value, type, null);
        if (urls != null) {
            for (String url : urls) {
                track(url, null, false);
            }
        }
    }

    /** A counted value of an ad (its video's loops, the ms it was watched), sent to the metric's URL. */
    public static void trackMetricValue(String metricUrl, long value, Ad ad) {
        if (metricUrl == null) {
            return;
        }
        track(metricUrl + (metricUrl.contains("?") ? "&" : "?") + "value=" + value, ad, false);
    }

    /** The size of the page that ads are laid out on. */
    public interface ScreenSizeProvider {
        Point getSize();
    }

    /** An ad on a page of its own, and the asset it shows there. */
    public static class AdDisplayInfo {
        public final Ad ad;
        public Ad.Asset asset;

        public AdDisplayInfo(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }
    }

    /** A companion ad with the asset that fits the page. */
    public static class AdAsset extends AdDisplayInfo {
        public AdAsset(Ad companionAd, Ad.Asset asset) {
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
    private boolean querying;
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
        // The ad's item shows the ad: its views read the ad (impression, click, video) from the item.
        if (ad.item != null) {
            ad.item.setFlintAd(ad);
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
        if (ad == null) {
            // No ad waits for a page (the section's pages start anew): its ads are asked for.
            queryAds();
            return null;
        }
        Point size = sizeProvider.getSize();
        // An ad that came before the pages have a size waits for a page shown after they have one.
        if (pagesSinceLastAd < ad.min_pages_before_shown || size.x <= 0 || size.y <= 0) {
            return null;
        }
        pendingFullPageAd = null;
        ad.page = page + 1;
        return new AdDisplayInfo(ad, ad.getBestAssetToDisplay(size.x, size.y, false));
    }

    /** Asks the ad server for the section's ads, unless it is asked already; each that comes is received as {@link #onAdReceived}. */
    private void queryAds() {
        if (querying) {
            return;
        }
        querying = true;
        AdNetwork.INSTANCE.adQuery2(remoteId, null, null, 1, null, null, null, null, null, null, null, null, null, null, null, null)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> querying = false)
                .subscribe(result -> {
                    if (result.ads != null) {
                        for (Ad ad : result.ads) {
                            onAdReceived(ad);
                        }
                    }
                }, error -> log.warning("no ads for %s: %s", remoteId, error));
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

    /**
     * How long an ad's storyboard was shown, with the items whose impressions it counted and, when
     * the ad was seen on it, how often.
     */
    public static void submitViewedMetric(String url, long durationMs, Integer itemCount, Integer viewCount) {
        if (url == null) {
            return;
        }
        String separator = url.contains("?") ? "&" : "?";
        track(url + separator + "duration=" + durationMs + (itemCount != null ? "&items=" + itemCount : "") + (viewCount != null ? "&views=" + viewCount : ""), null, false);
    }

    /** {@link #submitViewedMetric} under the name VideoAdItemView calls (a single ad counts no items). */
    public static void trackViewedMetric(String url, long durationMs, Integer itemCount, Integer viewCount) {
        submitViewedMetric(url, durationMs, itemCount, viewCount);
    }

    /** Opens an ad's click URL: a link into the app through the app's URL handler, any other with the app that views it. */
    public static void openClickUrl(flipboard.activities.FlipboardActivity activity, Section section, Ad ad, String url) {
        if (url == null) {
            return;
        }
        android.net.Uri uri = android.net.Uri.parse(url);
        if (!FlipboardUrlHandler.handleUrl(activity, uri, "advertisement", null)) {
            activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, uri));
        }
    }

    /** Whether ad tiles outline their hot spots (the "show ad hot spots" debug setting). */
    public static boolean isHotSpotDebugEnabled() {
        return FlipboardManager.INSTANCE.getPreferences().getBoolean("pref_key_show_ad_hot_spots", false);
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
