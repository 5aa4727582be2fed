/*
 * Checks favorites from two sides. The first test adds two topics, moves one and removes one, and
 * each time compares the server's list and version with what MessageBus returns and holds. The
 * second test queues many favorites refreshes while the main looper is not run, then drains the
 * looper once and checks that every update arrived and each was a SectionsLoaded. The calls are
 * made blocking with toBlocking().first(), so the server's state is settled before each assertion.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import flipboard.io.MessageBus;
import flipboard.toolbox.RxSchedulersKt;
import server.FlapServer;

/** Favorites added, moved and removed agree between the server and MessageBus, whose updates all reach the main thread. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * Remote ids with the slash in the topic path URL-encoded as %2F.
     */
    private static final String TECH = "flipboard/topic%2Ftechnology";
    private static final String TRAVEL = "flipboard/topic%2Ftravel";

    /**
     * Keeps list order, so that it can be compared with the server's ordered list.
     */
    private static List<String> ids(List<Section> sections) {
        return sections.stream().map(s -> s.tocSection.getRemoteid()).collect(Collectors.toList());
    }

    /**
     * Sorted, so the ids held on the bus can be compared regardless of the order they are kept in.
     */
    private static List<String> held() {
        return MessageBus.INSTANCE.getFavoriteSections().stream().map(s -> s.tocSection.getRemoteid()).sorted().collect(Collectors.toList());
    }

    @Test
    public void addMoveAndRemoveAgreeWithTheServer() {
        FlapServer server = StandInServer.shared();
        long uid = server.uid("grace");
        LoginFor.user("grace", "hopper1906");
        List<Object> posted = new CopyOnWriteArrayList<>();
        // Subscribed before the adds so that both SectionAdded updates are caught.
        MessageBus.favoritesUpdates.asObservable().subscribe(posted::add);
        MessageBus bus = MessageBus.INSTANCE;

        bus.addFavorite2(new Section(TECH, "topic", "Technology", "flipboard", null, false), "test").toBlocking().first();
        List<Section> favorites = bus.addFavorite2(new Section(TRAVEL, "topic", "Travel", "flipboard", null, false), "test").toBlocking().first();
        assertEquals(Arrays.asList(TECH, TRAVEL), server.favorites(uid));
        assertEquals(server.favorites(uid), ids(favorites));
        // The bus's favorites version follows the server's after the adds.
        assertEquals(server.favoritesVersion(uid), bus.getFavoritesVersion());
        assertEquals(2, posted.stream().filter(e -> e instanceof MessageBus.FavoritesUpdate.SectionAdded).count());

        // Moves the item at index 1 to index 0, so the list goes from technology, travel to
        // travel, technology.
        favorites = bus.moveFavorite2(1, 0).toBlocking().first();
        assertEquals(Arrays.asList(TRAVEL, TECH), server.favorites(uid));
        assertEquals(server.favorites(uid), ids(favorites));

        // Picks the held sections whose remote id matches technology and removes them, leaving
        // only travel.
        favorites = bus.removeFavorites(bus.getFavoriteSections().stream().filter(s -> s.matchesRemoteId(TECH)).collect(Collectors.toList()), "test").toBlocking().first();
        assertEquals(Arrays.asList(TRAVEL), server.favorites(uid));
        assertEquals(server.favorites(uid), ids(favorites));
        assertEquals(server.favorites(uid), held());
    }

    @Test
    public void manyUpdatesAtOnceAllReachTheMainThread() {
        StandInServer.shared();
        LoginFor.user("sam", "stream2017");
        List<Object> heard = new CopyOnWriteArrayList<>();
        // Errors go into the same list as updates, so an error would show up in the filter below.
        RxSchedulersKt.observeOnMain(MessageBus.favoritesUpdates.asObservable()).subscribe(heard::add, heard::add);
        // Taken on the main thread, as the profile page takes them; each refresh of favorites at version 0 (a reset)
        // posts an update, all while the main thread is busy.
        for (int i = 0; i < 40; i++) {
            // Each refresh is awaited off the main looper, so the updates it posts queue up there
            // without being delivered.
            MessageBus.INSTANCE.refreshFavorites().toBlocking().first();
        }
        // Runs all the queued main-thread work at once.
        ShadowLooper.idleMainLooper();
        // Anything other than SectionsLoaded, an error included, would appear in this list.
        assertEquals(Collections.emptyList(), heard.stream().filter(e -> !(e instanceof MessageBus.FavoritesUpdate.SectionsLoaded)).collect(Collectors.toList()));
        // At least 40 deliveries means no refresh's update was dropped.
        assertTrue(heard.size() >= 40);
    }
}
