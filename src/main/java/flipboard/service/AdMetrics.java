package flipboard.service;

/**
 * Reports what a user did with an ad's item (a like, a share) by calling the ad's metric URL
 * for that action, retried on server errors (see {@link FlapApi.UrlRequest}).
 */
public final class AdMetrics {
    private AdMetrics() {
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
}
