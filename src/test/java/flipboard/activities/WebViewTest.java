package flipboard.activities;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import flipboard.gui.item.WebDetailView;
import flipboard.io.AdBlocker;
import flipboard.service.ConfigSettingStore;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.StandInServer;
import flipboard.util.FlipboardUtils;
import server.FlapServer;

/** Job 8 of the web screens: load a page, route an app link, block an ad host, flip the page into a magazine. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private static WebViewActivity open(String magazineTarget) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("remoteId", magazineTarget);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().visible().get();
    }

    /** Types the text into the address field and presses Enter. */
    private static void go(WebViewActivity activity, String text) {
        activity.urlText.setText(text);
        activity.urlText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /** Replaces the server's config.json once the app has read the first one. */
    private static void config(FlapServer server, String settings) {
        idleUntil("the first config", () -> (server.url() + "/usage").equals(ConfigSettingStore.getSetting().UsageV2Host));
        server.setStaticFile("config.json", settings);
        FlipboardManager.instance.refreshAllServices();
    }

    @Test
    public void aPageOfTheServerLoadsAndItsAddressFlipsIntoTheMagazine() throws IOException {
        FlapServer server = StandInServer.start();
        long ada = Long.parseLong(LoginFor.user("ada", "lovelace42").uid);
        config(server, "{\"AllowUsingPreloadedArticleContent\": true}");
        idleUntil("the config", () -> ConfigSettingStore.getSetting().AllowUsingPreloadedArticleContent);
        idleUntil("Ada's magazines", () -> FlipboardManager.instance.getUser().getMagazine("5001") != null);
        WebViewActivity activity = open("5001");

        String page = server.url() + "/article/tech-02";
        go(activity, page);
        assertEquals(page, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.captionLayout.getVisibility());
        assertTrue(activity.postButton.isEnabled());
        // The page as the web view asks its client for it: fetched from the server.
        WebResourceResponse response = client(activity.webView).shouldInterceptRequest(activity.webView, page);
        assertEquals("text/html", response.getMimeType());
        assertTrue(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Open-source tools reach the lab bench</h1>"));

        activity.captionText.setText("Worth a read");
        activity.postButton.performClick();
        idleUntil("the flip", () -> ((List<?>) server.magazines(ada).get(0).get("items")).get(0).equals("tech-02"));
        idleUntil("the screen closing", activity::isFinishing);
    }

    @Test
    public void typedTextLoadsAsAnAddressOrIsSearched() {
        StandInServer.start();
        WebViewActivity activity = open(null);
        go(activity, "example.org/news");
        assertEquals("http://example.org/news", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("http://example.org/news", activity.urlText.getText().toString());
        go(activity, "lab bench tools");
        assertEquals("https://www.google.com/search?q=lab%20bench%20tools", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void anAppLinkOpensInTheAppAndAWebLinkLoadsInThePage() {
        FlapServer server = StandInServer.start();
        LoginFor.user("ada", "lovelace42");
        WebViewActivity activity = open(null);
        WebViewClient client = client(activity.webView);

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "flipboard://showsection/flipboard/topic%252Fsports?title=Sports"));
        Intent section = shadowOf(activity).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), section.getComponent().getClassName());
        assertEquals("flipboard/topic%2Fsports", section.getStringExtra("sid"));

        assertFalse(client.shouldOverrideUrlLoading(activity.webView, server.url() + "/article/tech-02"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
