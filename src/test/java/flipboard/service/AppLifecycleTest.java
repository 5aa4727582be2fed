package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import flipboard.activities.FlipboardActivity;
import server.FlapServer;

/** To the background and back runs ActivityLifecycleHandler. */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

    private static Map<?, ?> exitEvent(FlapServer server) {
        for (List<Object> batch : server.usageBatches()) {
            for (Object event : batch) {
                if ("exit".equals(((Map<?, ?>) event).get("event_action"))) {
                    return (Map<?, ?>) ((Map<?, ?>) event).get("event_data");
                }
            }
        }
        return null;
    }

    @Test
    public void backgroundSendsTheExitEventAndTheReturnRefreshesMagazinesAndFavorites() {
        FlapServer server = StandInServer.start();
        // The usage host from the config must match this server's usage url before events are
        // produced.
        StandInServer.idleUntil("the usage url", () -> server.usageUrl().equals(ConfigSettingStore.getSetting().UsageV2Host));
        long uid = server.uid("ada");
        LoginFor.user("ada", "lovelace42");
        ActivityController<FlipboardActivity> screen = Robolectric.buildActivity(FlipboardActivity.class).setup();

        // Five minutes in the foreground become the time spent reported on exit.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        screen.pause().stop();
        StandInServer.idleUntil("the exit event", () -> exitEvent(server) != null);
        assertEquals("background", exitEvent(server).get("type"));
        // 300000 ms is five minutes, with 1000 ms allowed either way; the value is read as any
        // Number.
        assertEquals(300000.0, ((Number) exitEvent(server).get("time_spent")).doubleValue(), 1000.0);

        // Two hours in the background precede the return.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        // Counting the favorites fetches before the return makes the wait require a new one.
        long favorites = StandInServer.count(server, "GET /v1/users/favorites/" + uid + " -> 200");
        screen.start().resume();
        StandInServer.idleUntil("the magazines and favorites", () -> FlipboardManager.instance.getUser().getMagazines().size() == 1
                && StandInServer.count(server, "GET /v1/users/favorites/" + uid + " -> 200") > favorites);
        // At least one userInfo fetch for ada must have happened.
        assertTrue(StandInServer.count(server, "GET /v1/flipboard/userInfo/" + uid + " -> 200") >= 1);
    }
}
