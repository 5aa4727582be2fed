/*
 * Waits in turn on three files from the server: services.json, then the trending searches, then
 * the content guide's recommendations. Each wait polls a value that only the server's copy
 * supplies. The first assertion shows that the registry lacks the queried service before the
 * fetch. The server is stopped in finally.
 */
package flipboard.service;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import server.FlapServer;

/**
 * The services registry, the trending searches and the content guide's recommendations fill from
 * the server's files.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigServiceRegistryTest {
    @Test
    public void registryAndTrendingSearchesFillFromTheirFiles() {
        FlapServer server = StandInServer.start();
        try {
            assertFalse(FlipboardManager.hasConfigService("facebook"));
            idleUntil("services.json", () -> FlipboardManager.hasConfigService("facebook"));
            // Domain lookup maps a short-link host to the service that owns it.
            assertEquals("twitter", ConfigServiceRegistry.getServicesByDomain().get("t.co").id);
            assertEquals("The New York Times", ConfigServiceRegistry.getServicesById().get("nytimes").displayName());
            // The read-later list keeps the file's order; index 1 is its second entry.
            assertEquals("instapaper", ConfigServiceRegistry.getReadLaterServices().get(1).id);
            assertTrue(ConfigServiceRegistry.getServicesById().containsKey("pocket"));
            // A service can be known by id yet have no domain entry, so domain lookups never
            // return it.
            assertFalse(ConfigServiceRegistry.getServicesByDomain().containsKey("pocket"));

            idleUntil("trending searches", () -> !FlipboardManager.instance.getTrendingSearches().isEmpty());
            // The list keeps the server's order, so the whole list is compared rather than its
            // members alone.
            assertEquals(Arrays.asList("comets", "night trains", "sourdough", "marathon", "open source"),
                    FlipboardManager.instance.getTrendingSearches());
            idleUntil("recommendations", () -> FlipboardManager.getRecommendationsCache().containsKey("People"));
            assertEquals(2, FlipboardManager.getRecommendationsCache().get("People").size());
            // Only the People group is filled; a group the file does not fill stays absent, not
            // empty.
            assertFalse(FlipboardManager.getRecommendationsCache().containsKey("Topics"));
        } finally {
            server.stop();
        }
    }
}
