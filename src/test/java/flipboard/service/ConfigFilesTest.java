/*
 * Follows config.json from its bundled copy through the server's copies. Before the server starts,
 * the watched file is already ready but UsageV2Host is still null. The test then waits until that
 * host is the server's usage URL and until each of six static files has been fetched once with a
 * 200. A refresh then gets 304s and leaves the local bytes as they were. Finally, a replaced
 * config.json reaches the settings and the ad block list. The server is stopped in finally, so a
 * failed wait does not leave it running.
 */
package flipboard.service;

import static flipboard.service.StandInServer.count;
import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import flipboard.io.AdBlocker;
import server.FlapServer;

/**
 * Config files: the bundled copies at start, then the server's, 304 while they are current, and a
 * changed config.json that reaches ConfigSetting and ConfigSettingHandler (the ad block list).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigFilesTest {
    @Test
    public void bundledThenFetchedThen304ThenAChangedConfig() {
        RuntimeEnvironment.getApplication();
        WatchedFile config = FlipboardManager.getService("config.json");
        assertTrue(config.ready);
        assertNull(ConfigSettingStore.getSetting().UsageV2Host);

        FlapServer server = StandInServer.start();
        try {
            // The bundled config has no usage host, so this wait ends only once the server's copy
            // has been parsed.
            idleUntil("the server's config.json", () -> (server.url() + "/usage").equals(ConfigSettingStore.getSetting().UsageV2Host));
            for (String file : new String[]{"config.json", "services.json", "dynamicStrings.json", "trendingSearches.json", "apiClients.json", "contentGuide.json"}) {
                // Waits until the server's log shows exactly one 200 GET for each file; a second
                // fetch of any file would keep the count from equalling one.
                idleUntil(file, () -> count(server, "GET /v1/static/" + file + " -> 200") == 1);
            }
            // The local bytes are kept so that they can be compared after the 304 round.
            byte[] copy = config.readLocalBytes();

            FlipboardManager.instance.refreshAllServices();
            idleUntil("304s", () -> count(server, "GET /v1/static/config.json -> 304") == 1
                    && count(server, "GET /v1/static/services.json -> 304") == 1);
            assertArrayEquals(copy, config.readLocalBytes());
            // The local copy matches the server's current text, which is why the server can answer
            // 304 on the next refresh.
            assertEquals(server.staticFile("config.json"), new String(copy, StandardCharsets.UTF_8));

            // The new config sets the first-fetch item count to 12, turns on ad blocking in web
            // views and gives an ad block list URL on the server.
            server.setStaticFile("config.json", "{\"FeedFetchInitialItemCount\": 12, \"BlockAdsInWebViews\": true,"
                    + " \"AdBlockListUrl\": \"{{server}}/v1/static/adBlockList.txt\"}");
            FlipboardManager.instance.refreshAllServices();
            // Waits on the block list itself, since it is fetched only after the new config has
            // been read.
            idleUntil("the ad block list", () -> AdBlocker.INSTANCE.isHostBlocked("ads.example"));
            assertEquals(12, ConfigSettingStore.getSetting().FeedFetchInitialItemCount);
            // A subdomain of a listed host is blocked, but the bare parent domain is not, and
            // neither is a host that merely ends in the same letters.
            assertTrue(AdBlocker.INSTANCE.isHostBlocked("cdn.ads.example"));
            assertFalse(AdBlocker.INSTANCE.isHostBlocked("example"));
            assertFalse(AdBlocker.INSTANCE.isHostBlocked("bads.example"));
        } finally {
            server.stop();
        }
    }
}
