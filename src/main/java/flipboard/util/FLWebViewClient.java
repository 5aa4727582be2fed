/*
 * Routes a WebView's navigation and resource loading for an article view. Navigation requests are
 * sorted by scheme and host: links the app's URL handler accepts, bridge calls on flipmag: and
 * flipboard:, mail links, recognised video pages and links another app can view are handled
 * natively, and anything these don't take is left for the WebView to load. Resource requests may
 * instead be served by the app's own downloader and image cache, with blocked ad hosts answered by
 * AdBlocker and downloaded bytes added to ItemResolver's per-kind tallies. The toast and sign-out
 * paths cast the context to FlipboardActivity, so it must be one there.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.VideoActivity;
import flipboard.app.R;
import flipboard.gui.FLWebView;
import flipboard.gui.ToastUtil;
import flipboard.io.AdBlocker;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.service.AppConfig;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.ItemResolver;
import flipboard.toolbox.ViewUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;

public class FLWebViewClient extends WebViewClient {
    public static final Log2 log = Log2.create("FLWebViewClient");
    /**
     * Used with find(), so a match anywhere in the URL is enough to send it to the native video
     * player instead of the WebView.
     */
    private static final Pattern videoUrlPattern = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");
    /**
     * Matched with matches() against only the last path segment, for example a segment such as
     * flipmag-core.js.
     */
    private static final Pattern flipmagScriptPattern = Pattern.compile("flipmag-.*.js");
    protected Context context;
    /**
     * Starts false and gates the ad-host check in shouldInterceptRequest; when false, blocked
     * hosts are not intercepted for that reason.
     */
    public boolean useCache;
    /**
     * Read once from AppConfig at construction, so later config changes don't affect an existing
     * client.
     */
    private final boolean allowPreloadedContent;
    private final boolean allowImageSharing;
    private final FeedItem item;
    /**
     * Set true at construction; gates the error toasts and the blank-page replacement in
     * onReceivedError and the missing-mail-app toast.
     */
    private boolean showToasts;

    public FLWebViewClient(Context context, FeedItem item) {
        this(context, item, (byte) 0);
    }

    private FLWebViewClient(Context context, FeedItem item, byte b) {
        this.useCache = false;
        this.context = context;
        this.showToasts = true;
        this.item = item;
        this.allowPreloadedContent = AppConfig.getConfig().AllowUsingPreloadedArticleContent;
        this.allowImageSharing = AppConfig.getConfig().AllowSharingImageData;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView not to load the URL itself, so local file links are
        // swallowed here.
        if (url.startsWith("file://")) {
            return true;
        } else {
            Uri uri = Uri.parse(url);
            if (FLWebView.handledSchemes.contains(uri.getScheme())) {
                if (FLWebView.webSchemes.contains(uri.getScheme()) && FLWebView.flipboardHosts.contains(uri.getHost())) {
                    // Called with null, so the source here is always the fallback value from
                    // getSourceParam.
                    String param = getSourceParam(null);
                    // Links to the app's own web hosts are offered to the app's URL handler first;
                    // only if it declines do they fall through to the checks below.
                    if (FlipboardUrlHandler.handleUrl(context, uri, param, null)) {
                        return true;
                    }
                }
                if (url.startsWith("flipmag:")) {
                    ViewUtil.evaluateJavascript(view, "FLBridge.setReady(true);");
                    try {
                        // The prefix is cut off before handing over: "flipmag:" is 8 characters,
                        // so a flipmag:abc link passes "abc" along with the full parsed Uri.
                        handleFlipmag(url.substring(8), uri, view);
                    } catch (UnsupportedEncodingException e) {
                        Log2.main.logException(e);
                    }
                    return true;
                } else if (url.startsWith("flipboard:")) {
                    ViewUtil.evaluateJavascript(view, "FLBridge.setReady(true);");
                    try {
                        // "flipboard:" is 10 characters, so flipboard:request-app-sign-out passes
                        // "request-app-sign-out", which handleFlipboardUrl compares against.
                        handleFlipboardUrl(url.substring(10), uri, view);
                    } catch (UnsupportedEncodingException e) {
                        Log2.main.logException(e);
                    }
                    return true;
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent("android.intent.action.SENDTO");
                    intent.setType("text/html");
                    intent.setData(Uri.parse(url));
                    if (ViewUtil.canHandleIntent(context, intent)) {
                        context.startActivity(intent);
                    } else if (this.showToasts) {
                        // The cast requires the context to be a FlipboardActivity whenever no app
                        // can take a SENDTO intent.
                        ToastUtil.showError((FlipboardActivity) context, this.context.getString(R.string.activity_to_resolve_email_intent_not_found));
                    }

                    return true;
                } else if (videoUrlPattern.matcher(url).find()) {
                    Uri videoUri = Uri.parse("flvideo://video?url=" + url);
                    Intent intent = new Intent(context, VideoActivity.class);
                    intent.putExtra("uri", videoUri);
                    if (item != null) {
                        intent.putExtra("sid", item.getSectionID());
                    }
                    this.context.startActivity(intent);
                    return true;
                } else {
                    // A view intent is built unless the config blacklist rules it out; a null
                    // intent or a failed launch both end in false, so the WebView loads the link
                    // itself.
                    Intent intent = ViewUtil.createViewIntent(this.context, url,
                            FlipboardManager.instance.getResources().getString(R.string.view_with_app),
                            AppConfig.getConfig().WebViewAppIntentBlacklist);
                    if (intent != null) {
                        try {
                            this.context.startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return false;
                }
            } else {
                // Schemes outside the handled set never load in the WebView: external ones are
                // opened through ViewUtil and all others are dropped.
                if (FLWebView.externalSchemes.contains(uri.getScheme())) {
                    ViewUtil.openUri(context, uri);
                }
                return true;
            }
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        NetworkManager.logWebRequest(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        NetworkManager.logWebRequest(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        // Every load error is logged even when toasts are off; only the UI reaction below depends
        // on showToasts.
        log.info("Error code: %d - %s - %s", errorCode, description, failingUrl);
        if (this.showToasts) {
            // Replaces the failed page with a blank one before the toast, picking the message by
            // whether any network is available at all.
            view.loadUrl("about:blank");
            if (!NetworkManager.isNetworkAvailable()) {
                ToastUtil.showError((FlipboardActivity) this.context, this.context.getResources().getString(R.string.network_not_available));
            } else {
                ToastUtil.showError((FlipboardActivity) this.context, this.context.getResources().getString(R.string.please_try_again_later));
            }
        }
    }

    /**
     * The base version does nothing and reports false; it is public and non-final, so a subclass
     * can override it to act on flipmag: bridge calls.
     */
    public boolean handleFlipmag(String url, Uri uri, WebView view) throws UnsupportedEncodingException {
        return false;
    }

    public boolean handleFlipboardUrl(String url, Uri uri, WebView view) throws UnsupportedEncodingException {
        // For an opaque Uri such as flipboard:request-app-sign-out, getSourceParam cannot read a
        // query and yields the fallback source.
        String source = this.getSourceParam(uri);
        if ("request-app-sign-out".equals(url)) {
            // The sign-out request is checked before the general handler and casts the context to
            // FlipboardActivity.
            FlipboardManager.instance.logOut((FlipboardActivity) context);
            return true;
        } else {
            return FlipboardUrlHandler.handleUrl(this.context, uri, source, null);
        }
    }

    private static String getSourceParam(Uri uri) {
        if (uri != null && uri.isHierarchical()) {
            String fromQueryParam = uri.getQueryParameter("from");
            if (!TextUtils.isEmpty(fromQueryParam)) {
                return fromQueryParam;
            }
        }
        // Fallback source when there is no URI, an opaque one (flipboard:request-app-sign-out), or
        // its from parameter is missing or empty.
        return "articleDetailView";
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        WebResourceResponse response = null;
        HttpUrl parsedUrl = null;

        try {
            parsedUrl = HttpUrl.parse(url);
        } catch (Throwable t) {
            FlipboardUtils.reportCrash(t, null);
        }

        // Blocked ad hosts are answered with AdBlocker's canned response only when useCache is set
        // and the URL parsed.
        if (this.useCache && parsedUrl != null && AdBlocker.isHostBlocked(parsedUrl.host())) {
            response = AdBlocker.createBlockedResponse();
        } else {
            // The app downloads the resource itself when the network is restricted, when preloaded
            // content is allowed by config, or when the URL is an image and image sharing is
            // allowed; otherwise the WebView fetches it normally.
            boolean onCellularConnection = !NetworkManager.isUnrestrictedNetwork();
            boolean isImage = allowImageSharing && parsedUrl != null && isImage(parsedUrl);

            if (onCellularConnection || this.allowPreloadedContent || isImage) {
                try {
                    if (parsedUrl != null) {
                        List<String> path = parsedUrl.pathSegments();
                        if (path != null && !path.isEmpty()) {
                            String end = path.get(path.size() - 1);
                            // A flipmag script is remembered on unrestricted networks; on
                            // restricted ones the last remembered script URL is loaded instead,
                            // defaulting to the requested URL when none is stored.
                            if (flipmagScriptPattern.matcher(end).matches()) {
                                if (NetworkManager.isUnrestrictedNetwork()) {
                                    FlipboardManager.getPreferences().edit().putString("latest_flipmag_url", parsedUrl.toString()).apply();
                                } else {
                                    parsedUrl = HttpUrl.parse(FlipboardManager.getPreferences().getString("latest_flipmag_url", parsedUrl.toString()));
                                }
                            }
                        }
                    }

                    if (parsedUrl != null) {
                        Pair connectionData = null;

                        // Images go through ImageManager's resolved URL and the image download
                        // client, so a request can be served from the image cache; a null resolved
                        // URL leaves connectionData null.
                        if (isImage(parsedUrl)) {
                            String cachedImage = ImageManager.with(this.context).load(parsedUrl.toString()).getUrl();
                            if (cachedImage != null) {
                                connectionData = DownloadHelper.downloadWithClient(cachedImage, ImageManager.getImageDownloadClient());
                            }
                        } else {
                            connectionData = DownloadHelper.download(parsedUrl.toString());
                        }

                        byte[] data = null;
                        String mimeType = null;
                        String encoding = null;

                        if (connectionData != null) {
                            data = (byte[]) connectionData.first;

                            MediaType contentType = (MediaType) connectionData.second;
                            if (contentType != null) {
                                // The Content-Type is rebuilt as "type/subtype" without
                                // parameters, for example "text/html" from "text/html;
                                // charset=utf-8", while the charset is read separately into
                                // encoding.
                                mimeType = contentType.type();
                                String mimeSubType = contentType.subtype();

                                if (mimeType != null && mimeSubType != null) {
                                    mimeType = mimeType + "/" + mimeSubType;
                                }
                            }

                            contentType = (MediaType) connectionData.second;
                            if (contentType != null) {
                                Charset charset = contentType.charset(null);
                                if (charset != null) {
                                    encoding = charset.name();
                                }
                            }
                        }

                        if (data != null && mimeType != null) {
                            long dataLength = data.length;
                            // An empty body is not served, so the request falls back to the
                            // WebView's own loading below.
                            if (dataLength > 0) {
                                AtomicInteger loadCounter;
                                AtomicLong loadSize;
                                // Each served response adds one to a count and its byte size to
                                // the matching ItemResolver tally: images first, then by the
                                // item's kind, with "other" for everything else including a null
                                // item.
                                if (mimeType.startsWith("image")) {
                                    loadCounter = ItemResolver.imageCount;
                                    loadSize = ItemResolver.imageBytes;
                                } else if (item != null && item.isFlipmagItem()) {
                                    loadCounter = ItemResolver.flipmagCount;
                                    loadSize = ItemResolver.flipmagBytes;
                                } else if (item != null && item.isRssItem()) {
                                    loadCounter = ItemResolver.rssCount;
                                    loadSize = ItemResolver.rssBytes;
                                } else {
                                    loadCounter = ItemResolver.otherCount;
                                    loadSize = ItemResolver.otherBytes;
                                }

                                loadCounter.incrementAndGet();
                                loadSize.addAndGet(dataLength);

                                response = new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(data));
                            }
                        }
                    }

                } catch (Throwable t) {
                    FlipboardUtils.reportCrash(t, null);
                    response = null;
                }
            }

            // The WebView's default behaviour applies whenever no response was built above.
            if (response == null) {
                response = super.shouldInterceptRequest(webView, url);
            }
        }
        return response;
    }

    /**
     * Checks only the end of the encoded path, case-sensitively, so "/a/photo.jpg" counts but
     * "/a/photo.JPG" and a URL whose image name is only in the query do not.
     */
    private static boolean isImage(HttpUrl url) {
        String scheme = url.encodedPath();
        return scheme.endsWith("jpg") || scheme.endsWith("jpeg") || scheme.endsWith("png") || scheme.endsWith("gif");
    }
}
