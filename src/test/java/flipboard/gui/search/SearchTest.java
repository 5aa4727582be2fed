package flipboard.gui.search;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import flipboard.gui.FLSearchView;
import flipboard.service.StandInServer;
import server.FlapServer;

/** A search finds the sections and items the server holds; an empty query asks nothing, a word with no match ends with no rows. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static List<String> rows(FLSearchView view) {
        List<String> rows = new ArrayList<>();
        for (FLSearchView.SearchListItem item : view.getResults()) {
            rows.add(item.getDescription() + ":" + item.getTitle());
        }
        return rows;
    }

    @Test
    public void aWordFindsSectionsAndItemsAndAnEmptyQueryNothing() {
        FlapServer server = StandInServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchPhoneActivity.class).putExtra("search_text", "travel");
        SearchPhoneActivity activity = Robolectric.buildActivity(SearchPhoneActivity.class, intent).setup().get();
        // Results arrive asynchronously, so the test waits for a non-empty list before matching
        // rows.
        idleUntil("results", () -> !activity.searchView.getResults().isEmpty());
        assertTrue(rows(activity.searchView).contains("sections:Travel"));
        assertTrue(rows(activity.searchView).contains("items:Spices that travelled the world"));

        // Counts the logged requests whose text contains "Search" before the blank query; the same
        // count afterwards shows no request was made.
        long asked = server.requests().stream().filter(r -> r.contains("Search")).count();
        activity.searchView.searchBox.setText("   ");
        activity.searchView.searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(asked, server.requests().stream().filter(r -> r.contains("Search")).count());

        // The first result is the topic section, and opening it starts an activity whose intent
        // carries that section's encoded id.
        activity.searchView.getResults().get(0).open();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("flipboard/topic%2Ftravel", opened.getStringExtra("sid"));

        // A word with no match: the server's answer is empty, and the search ends with no rows.
        activity.searchView.searchBox.setText("zzyzx");
        activity.searchView.searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        List<FLSearchView.SearchListItem> cleared = activity.searchView.getResults();
        // This is an identity check: it waits until the view holds a different list object than
        // before, so the end of the search is detected even when both lists are empty.
        idleUntil("the search's end", () -> activity.searchView.getResults() != cleared);
        assertTrue(activity.searchView.getResults().isEmpty());
    }
}
