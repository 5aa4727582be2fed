package flipboard.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import flipboard.io.MessageBus;
import server.FlapServer;

/** Job 5: favorites added, moved and removed agree between the server and MessageBus. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private static final String TECH = "flipboard/topic%2Ftechnology";
    private static final String TRAVEL = "flipboard/topic%2Ftravel";

    private static List<String> ids(List<Section> sections) {
        return sections.stream().map(s -> s.tocSection.getRemoteid()).collect(Collectors.toList());
    }

    private static List<String> held() {
        return MessageBus.INSTANCE.getFavoriteSections().stream().map(s -> s.tocSection.getRemoteid()).sorted().collect(Collectors.toList());
    }

    @Test
    public void addMoveAndRemoveAgreeWithTheServer() {
        FlapServer server = StandInServer.start();
        long uid = server.uid("grace");
        LoginFor.user("grace", "hopper1906");
        List<Object> posted = new CopyOnWriteArrayList<>();
        MessageBus.favoritesUpdates.asObservable().subscribe(posted::add);
        MessageBus bus = MessageBus.INSTANCE;

        bus.addFavorite2(new Section(TECH, "topic", "Technology", "flipboard", null, false), "test").toBlocking().first();
        List<Section> favorites = bus.addFavorite2(new Section(TRAVEL, "topic", "Travel", "flipboard", null, false), "test").toBlocking().first();
        assertEquals(Arrays.asList(TECH, TRAVEL), server.favorites(uid));
        assertEquals(server.favorites(uid), ids(favorites));
        assertEquals(server.favoritesVersion(uid), bus.getFavoritesVersion());
        assertEquals(2, posted.stream().filter(e -> e instanceof MessageBus.FavoritesUpdate.SectionAdded).count());

        favorites = bus.moveFavorite2(1, 0).toBlocking().first();
        assertEquals(Arrays.asList(TRAVEL, TECH), server.favorites(uid));
        assertEquals(server.favorites(uid), ids(favorites));

        favorites = bus.removeFavorites(bus.getFavoriteSections().stream().filter(s -> s.matchesRemoteId(TECH)).collect(Collectors.toList()), "test").toBlocking().first();
        assertEquals(Arrays.asList(TRAVEL), server.favorites(uid));
        assertEquals(server.favorites(uid), ids(favorites));
        assertEquals(server.favorites(uid), held());
    }
}
