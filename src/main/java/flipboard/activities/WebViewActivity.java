/*
 * Lets the user type a web address or search text, load it in a web view, and then flip the page
 * shown into a target magazine with a caption. onCreate binds the views, resolves the magazine
 * from the "remoteId" extra, and configures zoom and window settings. It also installs an
 * Enter-key handler that turns the input into a URL, loads it, reveals the caption area and
 * enables the post button. onPostClick then posts the web view's current URL together with the
 * caption text.
 */
package flipboard.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebView;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ViewUtil;
import flipboard.util.FLWebViewClient;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;

import java.util.regex.Matcher;

import okhttp3.HttpUrl;

public class WebViewActivity extends ToolbarActivity {

    @BindView(R.id.web_view) FLWebView webView;
    @BindView(R.id.web_progress_bar) ProgressBar webProgressBar;
    @BindView(R.id.url_text) FLEditText urlText;
    @BindView(R.id.toolbar) FLToolbar toolbar;
    @BindView(R.id.post_button) FLTextView postButton;
    @BindView(R.id.caption_text) FLEditText captionText;
    @BindView(R.id.caption_layout) LinearLayout captionLayout;
    @BindView(R.id.avatar) ImageView avatar;
    @BindView(R.id.triangle) TriangleView triangle;

    /**
     * Resolved once in onCreate from the "remoteId" extra and used as the destination in
     * onPostClick.
     */
    Magazine targetMagazine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ButterKnife.bind(this);
        setupToolbar(toolbar);
        String targetId = getIntent().getStringExtra("remoteId");
        targetMagazine = FlipboardManager.instance.getUser().getMagazine(targetId);

        WebSettings settings = webView.getSettings();
        // Pinch zoom is enabled but the on-screen zoom buttons are hidden; overview mode with a
        // wide viewport fits the page width to the screen.
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);

        webView.setWebChromeClient(new WebChromeClient() {
            // Returns true for every new-window request but never sends resultMsg, so no second
            // web view is attached.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                          Message resultMsg) {
                return true;
            }
        });

        webView.setWebViewClient(new FLWebViewClient(this, null) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The progress bar is shown when a page starts and hidden again when it finishes.
                super.onPageStarted(view, url, favicon);
                webProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webProgressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        // Makes the URL hint fully opaque black.
        urlText.setHintTextColor(0xff000000);
        triangle.setColor(ContextCompat.getColor(this, R.color.gray_90));

        Account account = FlipboardManager.instance.getUser().getAccount("flipboard");
        // The avatar is loaded only when the account exists; otherwise the view keeps whatever the
        // layout gives it.
        if (account != null) {
            ImageManager.with(this).circleCrop()
                    .load(account.userService.getProfileImageUrl())
                    .placeholder(R.drawable.avatar_default)
                    .into(avatar);
        }

        this.urlText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on both key down and key up, but the input is acted on only on
                // key down with non-empty text, so one press loads the page once.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String url = urlText.getText().toString();
                    if (event.getAction() == KeyEvent.ACTION_DOWN && url.length() != 0) {
                        Matcher m = Patterns.WEB_URL.matcher(url);
                        if (m.find() && m.group().equals(url)) {
                            if (!url.contains("://")) {
                                url = "http://" + url;
                            }
                        } else {
                            // not a URL, so search for the text instead
                            HttpUrl.Builder builder = new HttpUrl.Builder()
                                    .scheme("https")
                                    .host("www.google.com");
                            builder.addPathSegment("search");
                            url = builder.addQueryParameter("q", url).build().toString();
                        }
                        webView.setVisibility(View.VISIBLE);
                        webView.loadUrl(url);
                        webProgressBar.setVisibility(View.VISIBLE);
                        // The field is updated to show the exact URL that was loaded, including
                        // any added scheme or the search URL.
                        urlText.setText(url);
                        animateCaptionIn();
                        // Posting becomes possible only after a first page has been loaded.
                        postButton.setEnabled(true);
                        postButton.setBackgroundResource(R.drawable.follow_button);
                        postButton.setTextColor(ContextCompat.getColor(WebViewActivity.this, R.color.white));

                        // hide onscreen keyboard
                        ViewUtil.hideKeyboard(WebViewActivity.this);
                    }
                    return true;
                }
                // Other keys fall through to the default handling.
                return false;
            }
        });
    }

    @OnClick(R.id.post_button)
    public void onPostClick(View v) {
        String comment = captionText.getText().toString();
        // Uses the web view's current URL, so a page reached by following links or redirects is
        // flipped rather than the typed text.
        FlipboardUtils.flipIntoMagazine(this, targetMagazine, webView.getUrl(), comment);
    }

    final void animateCaptionIn() {
        // Starts the caption area transparent and fades it in over 300 ms after a 100 ms delay,
        // using a hardware layer during the animation.
        captionLayout.setAlpha(0);
        captionLayout.setVisibility(View.VISIBLE);
        ViewCompat.animate(captionLayout)
                .alpha(1.0f)
                .setStartDelay(100L)
                .setDuration(300L)
                .setInterpolator(new DecelerateInterpolator())
                .withLayer()
                .start();
    }

    @Override
    public final String getUsageName() {
        return "flip_compose_web_view";
    }

}
