package flipboard.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The detail screen. Opened for a web page (extra "detail_open_url"), it shows the page, and
 * links followed in it stay on this screen. Extra "use_wide_viewport" (default true) lays the
 * page out at its full desktop width.
 */
public class DetailActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("detail_open_url");
        if (url != null) {
            WebView webView = new WebView(this);
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setUseWideViewPort(getIntent().getBooleanExtra("use_wide_viewport", true));
            setContentView(webView);
            webView.loadUrl(url);
        }
    }
}
