/*
 * Exercises WebViewActivity, and the web view in DetailActivity, against the shared server. open
 * builds the activity with an optional remoteId naming the magazine to flip into, and go types
 * into the address field and presses Enter. client reads the WebViewClient the screen installed,
 * so the tests can call its loading and interception hooks as the web view would. config swaps the
 * server's config.json and waits until the app reports the new setting; the preloaded-content and
 * ad-blocking tests need this before any screen opens.
 */
package flipboard.activities;

import static flipboard.gui.section.ItemMenuTest.sectionMenu;
import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import flipboard.gui.item.WebDetailView;
import flipboard.io.AdBlocker;
import flipboard.service.ConfigSettingStore;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.StandInServer;
import flipboard.util.FlipboardUtils;
import flipboard.util.NavigationHelper;
import server.FlapServer;

/**
 * The web screens: load a page, route an app link, block an ad host, flip the page into a magazine (also as a
 * magazine's menu opens the screen).
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private static WebViewActivity open(String magazineTarget) {
        // A null magazineTarget opens the screen with no magazine chosen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("remoteId", magazineTarget);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().visible().get();
    }

    /** Types the text into the address field and presses Enter. */
    private static void go(WebViewActivity activity, String text) {
        activity.urlText.setText(text);
        // Only the key-down event is sent; the field acts on it without a matching key-up.
        activity.urlText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static WebViewClient client(WebView webView) {
        // Taken from the web view's shadow: the client installed by the screen under test.
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Replaces the server's config.json (usage still going to the server) once the app holds its current
     * copy, refreshes the app's config files as it does when the network comes back, and waits until the
     * app has the setting.
     */
    private static void config(FlapServer server, String settings, String what, BooleanSupplier applied) {
        // Waiting for the app's first download to match the server copy means the refresh below
        // fetches the replaced file rather than racing the original.
        idleUntil("the app's copy of config.json", () -> Arrays.equals(server.staticFile("config.json").getBytes(StandardCharsets.UTF_8),
                FlipboardManager.getService("config.json").readLocalBytes()));
        server.setStaticFile("config.json", "{\"UsageV2Host\": \"{{server}}/usage\", " + settings + "}");
        FlipboardManager.instance.refreshAllServices();
        idleUntil(what, applied);
    }

    @Test
    public void aPageOfTheServerLoadsAndItsAddressFlipsIntoTheMagazine() throws IOException {
        FlapServer server = StandInServer.shared();
        long ada = Long.parseLong(LoginFor.user("ada", "lovelace42").uid);
        config(server, "\"AllowUsingPreloadedArticleContent\": true", "the config", () -> ConfigSettingStore.getSetting().AllowUsingPreloadedArticleContent);
        // Magazine 5001 must be in the local user before the screen is opened with it.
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
        // The flip is confirmed on the server: the first item of the user's first magazine must be
        // tech-02.
        idleUntil("the flip", () -> ((List<?>) server.magazines(ada).get(0).get("items")).get(0).equals("tech-02"));
        idleUntil("the screen closing", activity::isFinishing);
    }

    @Test
    public void aMagazinesMenuComposesAWebPageIntoIt() {
        FlapServer server = StandInServer.shared();
        long ada = Long.parseLong(LoginFor.user("ada", "lovelace42").uid);
        idleUntil("Ada's magazines", () -> FlipboardManager.instance.getUser().getMagazine("5001") != null);
        SectionActivity magazine = Robolectric.buildActivity(SectionActivity.class, NavigationHelper.createSectionIntent(
                RuntimeEnvironment.getApplication(), "auth/flipboard/magazine%2F5001", "test")).setup().visible().get();
        // Picks the compose entry of the magazine's menu through the ItemMenuTest helper; the
        // screen it starts is the one tested.
        sectionMenu(magazine, flipboard.app.R.id.menu_flip_compose);
        Intent started = shadowOf(magazine).getNextStartedActivity();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, started).setup().visible().get();

        go(activity, server.url() + "/article/sci-01");
        activity.postButton.performClick();
        // As in the first test, success is read from the server's first magazine.
        idleUntil("the page in the magazine", () -> ((List<?>) server.magazines(ada).get(0).get("items")).get(0).equals("sci-01"));
    }

    @Test
    public void typedTextLoadsAsAnAddressOrIsSearched() {
        StandInServer.shared();
        WebViewActivity activity = open(null);
        go(activity, "example.org/news");
        assertEquals("http://example.org/news", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("http://example.org/news", activity.urlText.getText().toString());
        go(activity, "lab bench tools");
        // Text that is not an address is searched, with its spaces encoded as %20 in the query.
        assertEquals("https://www.google.com/search?q=lab%20bench%20tools", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void anAppLinkOpensInTheAppAndAWebLinkLoadsInThePage() {
        FlapServer server = StandInServer.shared();
        LoginFor.user("ada", "lovelace42");
        WebViewActivity activity = open(null);
        WebViewClient client = client(activity.webView);

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "flipboard://showsection/flipboard/topic%252Fsports?title=Sports"));
        Intent section = shadowOf(activity).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), section.getComponent().getClassName());
        assertEquals("flipboard/topic%2Fsports", section.getStringExtra("sid"));

        // An http link returns false, so the web view loads it itself, and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, server.url() + "/article/tech-02"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The page's sign-out link signs the user out and closes the screen.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "flipboard:request-app-sign-out"));
        assertEquals("0", FlipboardManager.instance.getUser().uid);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageOpenedOnTheDetailScreenSkipsTheHostsOfTheAdBlockList() throws IOException {
        FlapServer server = StandInServer.shared();
        // The ad block list URL points at the server; the wait ends once ads.example is reported
        // blocked.
        config(server, "\"BlockAdsInWebViews\": true, \"AdBlockListUrl\": \"{{server}}/v1/static/adBlockList.txt\"",
                "the ad block list", () -> AdBlocker.isHostBlocked("ads.example"));

        // openDetail starts DetailActivity through the application context, so the intent is read
        // from the application's shadow rather than an activity's.
        FlipboardUtils.openDetail(RuntimeEnvironment.getApplication(), server.url() + "/article/tech-02", null);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        // The first child of the detail screen's content root is the WebDetailView that holds the
        // web view.
        WebView webView = ((WebDetailView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getWebView();
        assertEquals(server.url() + "/article/tech-02", shadowOf(webView).getLastLoadedUrl());

        WebResourceResponse blocked = client(webView).shouldInterceptRequest(webView, "https://cdn.ads.example/banner.js");
        // A request to cdn.ads.example, a subdomain of a listed host, is answered with an empty
        // body instead of being fetched.
        assertEquals(0, blocked.getData().readAllBytes().length);
        // A host that is not on the list gets null, which leaves the load to the web view.
        assertNull(client(webView).shouldInterceptRequest(webView, server.url() + "/image/tech-02"));
    }
}
