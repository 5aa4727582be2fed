/*
 * Checks how NetworkManager reacts to connectivity changes. Each change is made through
 * Robolectric's shadow ConnectivityManager followed by a CONNECTIVITY_ACTION broadcast. An
 * observer records each notice as "available/wifi", for example "true/false" when online on
 * mobile. The test checks those records, NetworkManager's static queries, a config refresh counted
 * in the server's request log, and how the mobile-data setting changes availability. The server is
 * stopped in finally.
 */
package flipboard.io;

import static flipboard.service.StandInServer.count;
import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import flipboard.service.StandInServer;
import server.FlapServer;

/**
 * A connectivity change reaches NetworkManager's observers and the app's listeners; on mobile
 * data the user's setting decides what the network allows.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {
    private static void connect(boolean connected, int type) {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // The NetworkInfo has no detailed state, subtype 0 and isAvailable true; only type and
        // state vary.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, type, 0, true, state));
        // The broadcast is what makes receivers read the new active network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void connectivityChangesReachObserversAndListeners() {
        FlapServer server = StandInServer.start();
        try {
            // Waiting for the single 200 fetch from startup means the later 304 can only come from
            // the refresh.
            idleUntil("the start's fetches", () -> count(server, "GET /v1/static/config.json -> 200") == 1);
            List<String> seen = new ArrayList<>();
            NetworkManager.INSTANCE.addConnectionObserver((source, available, wifi) -> seen.add(available + "/" + wifi));

            connect(false, ConnectivityManager.TYPE_MOBILE);
            // A disconnected mobile network is reported as unavailable and not wifi.
            idleUntil("offline", () -> seen.contains("false/false"));
            assertFalse(NetworkManager.isNetworkAvailable());
            connect(true, ConnectivityManager.TYPE_MOBILE);
            idleUntil("online", () -> seen.contains("true/false"));
            // NetworkStateListener refreshes the config files: the server answers 304
            idleUntil("a refresh", () -> count(server, "GET /v1/static/config.json -> 304") == 1);

            NetworkManager.INSTANCE.setMobileDataSetting("disabled");
            assertFalse(NetworkManager.isNetworkAvailable());
            // No idle precedes this check, so the setting change notifies observers at once; the
            // last record is "false/false".
            assertEquals("false/false", seen.get(seen.size() - 1));
                        NetworkManager.INSTANCE.setMobileDataSetting("ondemand");
            assertTrue(NetworkManager.isNetworkAvailable());
            // With "ondemand" the network counts as available but marked as on-demand mobile only.
            assertTrue(NetworkManager.isOnDemandMobileOnly());
            connect(true, ConnectivityManager.TYPE_WIFI);
            idleUntil("wifi", () -> NetworkManager.INSTANCE.isOnWifi());
            // Moving to wifi clears the on-demand-only flag.
            assertFalse(NetworkManager.isOnDemandMobileOnly());
        } finally {
            server.stop();
        }
    }
}
