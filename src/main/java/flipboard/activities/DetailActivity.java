package flipboard.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * The detail screen. Opened for a web page (extra "detail_open_url"), it shows the page, and
 * links followed in it stay on this screen. Opened for an item (extra "extra_current_item" of the
 * user's section "sid"), it shows the item's page (its sourceURL). Extra "use_wide_viewport"
 * (default true) lays the page out at its full desktop width.
 */
public class DetailActivity extends FlipboardActivity {
    /** The item shown, when opened for an item. */
    public FeedItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("detail_open_url");
        if (url == null) {
            Section section = FlipboardManager.instance.getUser().findSection(getIntent().getStringExtra("sid"));
            item = section != null ? section.findItemById(getIntent().getStringExtra("extra_current_item")) : null;
            url = item != null ? item.getSourceURL() : null;
        }
        if (url != null) {
            WebView webView = new WebView(this);
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setUseWideViewPort(getIntent().getBooleanExtra("use_wide_viewport", true));
            setContentView(webView);
            webView.loadUrl(url);
        }
    }
}
