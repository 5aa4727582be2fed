/*
 * Shows a feed item's web page in a detail view, using a tablet or phone layout picked once at
 * class load. The item constructor sets up the web view and loads a page only when the item is not
 * a status and has a URL, taking the AMP URL for AMP items. The Activity constructor sets up the
 * web view but loads nothing, so its caller must call loadUrl. setupWebView installs a chrome
 * client that animates the progress bar and a web view client that shows a loading indicator on
 * page start and hides it on finish or error. goBack steps back through web history, throttled to
 * one accepted press per 400 ms.
 */
package flipboard.gui.item;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import flipboard.activities.DetailActivity;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.FLWebChromeClient;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.util.FLWebViewClient;
import flipboard.util.FlipboardUtils;
import flipboard.util.Log2;

/**
 * A {@link DetailView} that just contains a web view
 */
public final class WebDetailView extends DetailView {
    public static final Log2 log = Log2.getLogger("webdetailview");

    /**
     * Read once when the class loads; it picks the layout in getLayoutId and decides whether
     * setupToolbar looks up the toolbar.
     */
    private static final boolean isTablet = AppInfo.isTablet2();

    /**
     * Copied into the web view client's useCache in setupWebView; stays true for the item
     * constructor and takes the useCache argument in the Activity constructor.
     */
    private boolean forceLoad = true;
    public FLWebView webView;
    public FLToolbar toolbar;
    public Button button;
    View loadingIndicator;
    ProgressBar progressBar;


    public WebDetailView(Activity context, boolean useCache) {
        super(context, null);
        // Must be assigned before setupWebView runs, because that method copies the value into the
        // client once and never reads it again.
        forceLoad = useCache;
        initialize();
        setupWebView();
    }

    public WebDetailView(DetailActivity context, FeedItem item) {
        super(context, item);
        initialize();

        DetailActivity.setupDetailView(this, item, context);

        // AMP items load their source AMP URL, others their plain source URL.
        String nonStatusURL;
        if (item.isAMP()) {
            nonStatusURL = item.getSourceAMPURL();
        } else {
            nonStatusURL = item.getSourceURL();
        }

        // Status items and items without a URL skip setup entirely, so webView stays null; goBack
        // and onDetachedFromWindow check for that.
        if (!item.isStatus() && nonStatusURL != null) {
            setupWebView();
            loadUrl(nonStatusURL);
        }
    }

    /**
     * Finds views by id in the inflated layout, so it must run after initialize; the progress
     * handling below is wired only when the layout contains web_loading_progress.
     */
    private void setupWebView() {
        final Activity activity = (Activity) getContext();
        webView = (FLWebView) findViewById(R.id.web_preview);
        WebSettings webSettings = webView.getSettings();
        // configure webview to zoom
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportMultipleWindows(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        loadingIndicator = findViewById(R.id.loading_indicator_with_text);
        progressBar = (ProgressBar) findViewById(R.id.web_loading_progress);

        if (progressBar != null) {
            webView.setWebChromeClient(new FLWebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, final int newProgress) {
                    // Brings the bar back when a new load reports under 100 after an earlier load
                    // hid it; alpha is reset because the previous fade ended at 0, e.g. progress
                    // 10 on a hidden bar sets alpha to 1 and shows it.
                    if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                        progressBar.setAlpha(1f);
                        progressBar.setVisibility(View.VISIBLE);
                        toolbar.setDividerEnabled(false);
                    }

                    // Animates from the current progress to the new value over 200 ms instead of
                    // jumping.
                    ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", newProgress);
                    animation.setDuration(200);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.start();

                    // At 100 the bar fades out over 500 ms, then becomes GONE and is reset to 0,
                    // so the next load starts from an empty bar.
                    if (newProgress == 100) {
                        toolbar.setDividerEnabled(true);
                        ViewCompat.animate(progressBar).setDuration(500L).alpha(0f).withLayer().withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                progressBar.setProgress(0);
                            }
                        }).start();
                    }
                }
            });
        }

        FLWebViewClient flWebViewClient = new FLWebViewClient(activity, detailItem) {
            @Override
            public void onLoadResource(WebView webView, String s) {
                log.debug("load resource %s", s);
                super.onLoadResource(webView, s);
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                log.debug("page started %s", s);
                super.onPageStarted(webView, s, bitmap);
                flipboard.toolbox.ViewUtil.isMainThread("WebDetailView:showLoadingIndicator");
                // show the loading indicator if it is not visible yet
                View indicator = AppInfo.isTablet2() ? loadingIndicator : progressBar;
                if (indicator != null && indicator.getVisibility() != View.VISIBLE) {
                    // The fade-in only runs when shouldAnimate allows it; the view is made visible
                    // either way.
                    if (WebDetailView.this.shouldAnimate()) {
                        indicator.startAnimation(AnimationUtils.loadAnimation(WebDetailView.this.getContext(), android.R.anim.fade_in));
                    }
                    indicator.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                log.debug("page finished %s", s);
                super.onPageFinished(webView, s);
                hideLoadingIndicator();
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                log.debug("page error %s - %s - %s", errorCode, description, failingUrl);
                super.onReceivedError(webView, errorCode, description, failingUrl);
                // Errors hide the indicator as well, so a failed load does not leave it showing.
                hideLoadingIndicator();
            }
        };
        // Applies the constructor's choice before the client is attached.
        flWebViewClient.useCache = forceLoad;
        webView.setWebViewClient(flWebViewClient);
    }

    public final void loadUrl(String url) {
        log.debug("load url in webdetailView %s", url);
        webView.loadUrl(url);
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            // Stops any load still in progress once the view leaves the window.
            webView.stopLoading();
        }
    }

    @Override
    protected final int getLayoutId() {
        return isTablet ? R.layout.detail_item_web_tablet : R.layout.detail_item_web;
    }

    @Override
    protected final void setupToolbar() {
        // The tablet layout is not searched, so toolbar stays null on tablets.
        if (!isTablet) {
            toolbar = (FLToolbar) findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    final FlipboardManager service = FlipboardManager.instance;

    /**
     * Uptime in milliseconds of the last press that passed the throttle in goBack.
     */
    private long lastBackTime;

    /**
     * Returns true only when it consumed the press by stepping back in web history, and false so
     * the caller can handle back itself. A press during an active touch, or less than 400 ms after
     * the last accepted press, returns false without updating lastBackTime. For example, presses
     * at 1000 and 1300 ms: the second is rejected, and a third at 1450 is accepted because 1450 -
     * 1000 = 450. An accepted press updates lastBackTime even when there is no history to go back
     * to.
     */
    public final boolean goBack() {
        long now = SystemClock.uptimeMillis();
        if (!FlipboardManager.instance.isTouchActive() && now - lastBackTime >= 400) {
            lastBackTime = now;

            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    public final FLWebView getWebView() {
        return webView;
    }

    /**
     * Set the loading indicator to invisible if it has been displayed.
     */
    final void hideLoadingIndicator() {
        // check to see if the view is visible
        final View view = AppInfo.isTablet2() ? loadingIndicator : progressBar;
        // Does nothing unless the view is currently visible; the work is posted to the main thread
        // because it changes views.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            FlipboardManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Without animation the delay stays 0 and the view is hidden at once; with the
                    // fade-out the hide waits for the animation's duration, so the fade shows
                    // before the view becomes GONE.
                    int duration = 0;
                    if (shouldAnimate()) {
                        Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                        view.startAnimation(animation);
                        duration = (int) animation.getDuration();
                    }
                    service.postDelayed2(duration, new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(GONE);
                        }
                    });
                }
            });
        }
    }
}
