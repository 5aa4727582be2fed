package flipboard.gui.discovery;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.GenericFragmentActivity;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.board.HomeCarouselTest;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.service.StandInServer;
import server.FlapServer;

/** The home's search button opens Explore, which shows the server's guide as cards; its search box opens the search. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    @Test
    public void theHomesSearchButtonOpensExploreWithTheSpotlightCarouselAndTheNewGroupsCards() {
        FlapServer server = StandInServer.start();
        HomeCarouselActivity home = HomeCarouselTest.openHome(server, server.uid("ada"), null);
        home.getHeaderView().getSearchButton().performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        // Nothing is searched yet: Explore shows its cards.
        assertFalse(opened.hasExtra("search_text"));
        GenericFragmentActivity host = Robolectric.buildActivity(GenericFragmentActivity.class, opened).setup().get();
        DiscoveryFragment explore = (DiscoveryFragment) host.getSupportFragmentManager().findFragmentByTag("fragment");
        // Building the host must start no other activity; an intent here would mean Explore went
        // straight to a search.
        assertNull(shadowOf(host).getNextStartedActivity());
        // The guide arrives after setup, so the adapter starts empty and the test waits for any
        // item before reading it.
        idleUntil("the cards", () -> explore.adapter.getCount() > 0);
        // The spotlight group becomes the carousel on top, the "new" group a header and its sections.
        assertEquals("Travel", ((CarouselCard) explore.adapter.getItem(0)).sections.get(0).getTitle());
        assertEquals("New this week", ((ContentDrawerListItemHeaderWithGuideSwitcher) explore.adapter.getItem(1)).getTitle());
        assertEquals("Science", ((ConfigSection) explore.adapter.getItem(2)).getTitle());
        // Exactly three items: the carousel card at 0, the header at 1 and one section at 2, so
        // the guide yields nothing beyond these.
        assertEquals(3, explore.adapter.getCount());

        explore.searchBox.performClick();
        Intent search = shadowOf(host).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertFalse(search.hasExtra("search_text"));
    }
}
