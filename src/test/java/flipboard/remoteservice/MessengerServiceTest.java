/*
 * Binds MessengerService as another app would and exchanges Messages with it: what 1 carries the
 * client's details and what 3 a feed request. Replies come back through a Handler on the main
 * looper, which stores each reply's Bundle in replies. The tests poll and remove from that list
 * with idleUntil. Each request Bundle carries a token, an optional categoryId, contentType,
 * country and language.
 */
package flipboard.remoteservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import flipboard.service.FlipboardManager;
import flipboard.service.StandInServer;

/** Another app binds the library service and asks for a feed; a request without its category is answered with the error. */
@RunWith(RobolectricTestRunner.class)
public class MessengerServiceTest {
    /**
     * Replies are appended in arrival order, so remove(0) takes the oldest.
     */
    final List<Bundle> replies = new CopyOnWriteArrayList<>();

    Message message(int what, Bundle data, Messenger client) {
        // The message has no target; Messenger.send routes it to the service's handler.
        Message m = Message.obtain(null, what);
        m.setData(data);
        // The service answers to replyTo, the client messenger.
        m.replyTo = client;
        return m;
    }

    /** The library service, bound as another app binds it. */
    static Messenger bind() {
        return new Messenger(Robolectric.buildService(MessengerService.class).create().get().onBind(new Intent()));
    }

    /** The other app's side of the exchange: each reply's data is kept in replies. */
    Messenger client() {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.getData());
            }
        });
    }

    Bundle request(String categoryId) {
        Bundle b = new Bundle();
        b.putString("token", "client-token");
        // A null category leaves the key out entirely, which is the error case.
        if (categoryId != null) {
            b.putString("categoryId", categoryId);
        }
        b.putString("contentType", "ARTICLE");
        b.putString("country", "US");
        b.putString("language", "en");
        return b;
    }

    @Test
    public void repliesWithTheLibraryFeedOrTheError() throws Exception {
        StandInServer.start();
        Messenger service = bind();
        Messenger client = client();
        Bundle info = new Bundle();
        info.putString("AppPackageName", "com.example.reader");
        info.putString("LibraryVersion", "1.0");
        // Both tests send the what 1 message before any request; the second sends it empty.
        service.send(message(1, info, client));

        service.send(message(3, request("science"), client));
        StandInServer.idleUntil("the reply", () -> !replies.isEmpty());
        Bundle reply = replies.remove(0);
        // The key joins category, country and content type: "science", "US", "ARTICLE" give
        // "science_US_ARTICLE".
        assertEquals("science_US_ARTICLE", reply.getString("responseKey"));
        assertTrue(reply.getBoolean("result"));
        // The feed that externalLibraryFeeds.json names for science in the US is now the user's, with its items.
        assertFalse(FlipboardManager.instance.getUser().findSection("flipboard/topic%2Fscience").items.isEmpty());

        service.send(message(3, request(null), client));
        StandInServer.idleUntil("the error", () -> !replies.isEmpty());
        // A request without a category gets result false and INVALID_ARGUMENTS.
        assertFalse(replies.get(0).getBoolean("result"));
        assertEquals("INVALID_ARGUMENTS", replies.get(0).getString("errorMessage"));
    }

    @Test
    public void aRequestOfAnUnknownTypeIsRefusedAndAnAnsweredOneIsNotTimedOutLater() throws Exception {
        StandInServer.start();
        Messenger service = bind();
        Messenger client = client();
        service.send(message(1, new Bundle(), client));
        Bundle unknown = request("science");
        // PODCAST replaces ARTICLE; everything else matches the request that succeeds later.
        unknown.putString("contentType", "PODCAST");
        service.send(message(3, unknown, client));
        StandInServer.idleUntil("the refusal", () -> !replies.isEmpty());
        assertEquals("INVALID_ARGUMENTS", replies.remove(0).getString("errorMessage"));

        service.send(message(3, request("science"), client));
        StandInServer.idleUntil("the reply", () -> !replies.isEmpty());
        assertTrue(replies.remove(0).getBoolean("result"));
        // Advancing 31 seconds brings any delayed message for the answered request due; none may
        // arrive.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(replies.isEmpty());
    }
}
