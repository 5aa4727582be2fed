/*
 * Loads services.json from the server, adds a listener that records which callback fires, and
 * switches the server to maintenance. It then refreshes the file and waits until onServiceDown is
 * heard. Afterwards the registry still knows the service that it loaded before, so the local copy
 * was kept. The server is stopped in finally.
 */
package flipboard.service;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.FlapServer;

/**
 * A server down for maintenance (418) reaches WatchedFile's listeners as onServiceDown, and the
 * local copy stays.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceDownTest {
    @Test
    public void listenersHearOfMaintenance() {
        FlapServer server = StandInServer.start();
        try {
            WatchedFile services = FlipboardManager.getService("services.json");
            // Waits for the server's copy first, so the check after maintenance proves that this
            // copy was kept.
            idleUntil("services.json", () -> FlipboardManager.hasConfigService("facebook"));
            List<String> heard = new ArrayList<>();
            // Each callback adds a word to the list, so the wait and the result can tell
            // onServiceDown apart from data and errors.
            services.addListener(new WatchedFile.WatchedFileListener() {
                @Override
                public void onData(String source, byte[] data, boolean forceNotification) {
                    heard.add("data");
                }

                @Override
                public void onError2(String message) {
                    heard.add("error");
                }

                @Override
                public void onServiceDown(String message) {
                    heard.add("down");
                }
            });
            // From here on the server answers requests as down for maintenance, with the given
            // message.
            server.setMaintenance("back soon");
            services.refresh();
            idleUntil("onServiceDown", () -> heard.contains("down"));
            // The service is still known after the failed refresh.
            assertTrue(FlipboardManager.hasConfigService("facebook"));
        } finally {
            server.stop();
        }
    }
}
