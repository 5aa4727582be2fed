package flipboard.service;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.ResponseBody;
import retrofit2.Response;
import server.FlapServer;

/**
 * The app's Retrofit client (FlapRequests, with its interceptors) reaches the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FlapServerCallsTest {
    private FlapServer server;

    @Before
    public void pointTheAppAtTheServer() {
        RuntimeEnvironment.getApplication();
        server = FlapServer.start();
        FlipboardManager.getPreferences().edit().putString("server_baseurl", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aStaticFileIsServedThenAnswers304UntilItChanges() throws Exception {
        Response<ResponseBody> first = FlapRequests.getClient().fetchStaticFile("config.json", null, null, null, null).execute();
        String etag = first.headers().get("Etag");
        assertEquals(200, first.code());
        assertEquals(304, FlapRequests.getClient().fetchStaticFile("config.json", etag, null, null, null).execute().code());
        server.setStaticFile("config.json", "{\"FeedFetchInitialItemCount\": 12}");
        Response<ResponseBody> changed = FlapRequests.getClient().fetchStaticFile("config.json", etag, null, null, null).execute();
        assertEquals(200, changed.code());
        assertEquals("{\"FeedFetchInitialItemCount\": 12}", changed.body().string());
    }
}
