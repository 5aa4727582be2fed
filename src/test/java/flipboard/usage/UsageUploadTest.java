package flipboard.usage;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

import flipboard.io.NetworkManager;
import flipboard.service.ConfigSettingStore;
import flipboard.service.StandInServer;
import flipboard.toolbox.usage.UsageEvent;
import server.FlapServer;

/**
 * Usage events reach the server as one deflated batch; while it is down they wait in
 * usage-events.json until the network comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageUploadTest {
    private static void submit(int n) {
        // Each event is tagged with n, so the order inside a batch can be read back through n().
        UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine).set("n", n).submit();
    }

    private static int n(List<Object> batch, int i) {
        // Reads event_data.n of event i. Casting to Number works whatever numeric type the batch's
        // parser produced.
        return ((Number) ((Map<?, ?>) ((Map<?, ?>) batch.get(i)).get("event_data")).get("n")).intValue();
    }

    @Test
    public void eventsArriveInOneBatchOrWaitForTheNetwork() {
        FlapServer server = StandInServer.start();
        // The app's configured usage host must be this server's usage URL before any event is
        // submitted.
        idleUntil("the usage url", () -> server.usageUrl().equals(ConfigSettingStore.getSetting().UsageV2Host));
        submit(1);
        submit(2);
        submit(3);
        idleUntil("a batch", () -> server.usageBatches().size() == 1);
        assertEquals(3, server.usageBatches().get(0).size());
        // n=3 at index 2 shows that the batch kept submission order.
        assertEquals(3, n(server.usageBatches().get(0), 2));

        // The port is kept so that the second server listens where the app's usage host already
        // points.
        int port = server.port();
        server.stop();
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "usage-events.json");
        submit(4);
        submit(5);
        idleUntil("the cache", cache::exists);

        FlapServer again = FlapServer.start(port);
        try {
            NetworkManager.INSTANCE.updateConnectionState(false, false, true);
            // The test waits on the second call, which changes only the first argument from false
            // to true.
            NetworkManager.INSTANCE.updateConnectionState(true, false, true);
            idleUntil("the cached batch", () -> again.usageBatches().size() == 1);
            List<Object> batch = again.usageBatches().get(0);
            assertEquals(2, batch.size());
            assertEquals(4, n(batch, 0));
            // After the cached batch arrives, the file must no longer exist.
            assertFalse(cache.exists());
        } finally {
            again.stop();
        }
    }
}
