package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The web view of the app's web screens. The sets below say how their web client routes a link the
 * page follows, by its scheme and host.
 */
public class FLWebView extends WebView {
    /** Schemes the web client looks at itself; a link of any other scheme never loads in the page. */
    public static final Set<String> handledSchemes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "http", "https", "mailto", "flipmag", "flipboard")));
    /** Schemes of web pages. */
    public static final Set<String> webSchemes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "http", "https")));
    /** Hosts of the app's own web pages, whose links the app opens itself when it knows them. */
    public static final Set<String> flipboardHosts = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "magazine-app.example", "www.magazine-app.example")));
    /** Schemes not loaded in the page that are handed to the app that takes them (store, phone, messages, maps). */
    public static final Set<String> externalSchemes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "market", "tel", "sms", "geo")));

    public FLWebView(Context context) {
        super(context);
    }

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
