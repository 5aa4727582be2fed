package flipboard.gui.discovery;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.service.StandInServer;

/** Job 2: Explore shows the server's guide as cards, and its search box opens the search. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    @Test
    public void exploreShowsTheSpotlightCarouselAndTheNewGroupsCards() {
        StandInServer.start();
        FlipboardActivity host = Robolectric.buildActivity(FlipboardActivity.class).setup().get();
        DiscoveryFragment explore = new DiscoveryFragment();
        host.c().beginTransaction().add(android.R.id.content, explore).commitNow();
        idleUntil("the cards", () -> explore.adapter.getCount() > 0);
        // The spotlight group becomes the carousel on top, the "new" group a header and its sections.
        assertEquals("Travel", ((CarouselCard) explore.adapter.getItem(0)).sections.get(0).getTitle());
        assertEquals("New this week", ((ContentDrawerListItemHeaderWithGuideSwitcher) explore.adapter.getItem(1)).getTitle());
        assertEquals("Science", ((ConfigSection) explore.adapter.getItem(2)).getTitle());
        assertEquals(3, explore.adapter.getCount());

        explore.searchBox.performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
