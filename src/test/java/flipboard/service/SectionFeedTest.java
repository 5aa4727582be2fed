/*
 * Logs in and checks that the user's three sections are in order. It then loads the first section
 * one page at a time through SectionLoads, which waits for each update to end. A second User built
 * for the same uid has the same sections. A separate test runs the magazines database upgrade from
 * an old schema and inserts rows that need the new columns.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import flipboard.model.FeedItem;

/** A section's feed loads page by page; the user's sections are stored and come back. */
@RunWith(RobolectricTestRunner.class)
public class SectionFeedTest {

    private static List<String> ids(List<Section> sections) {
        return sections.stream().map(Section::getRemoteId).collect(Collectors.toList());
    }

    @Test
    public void firstPageNextPageAndEndOfSection() {
        StandInServer.start();
        User user = LoginFor.user("ada", "lovelace42");
        assertEquals(Arrays.asList("flipboard/topic%2Ftechnology", "flipboard/topic%2Fscience", "flipboard/topic%2Ffood"), ids(user.getSections()));

        Section technology = user.getSections().get(0);
        // A limit of 8 gives eight items, and the last one carries a key for the next page.
        SectionLoads.refresh(technology, 8);
        assertEquals(8, technology.items.size());
        assertNotNull(technology.items.get(7).getNextPageKey());
        assertFalse(technology.endOfList);

        SectionLoads.loadMore(technology);
        // The next page adds six more, 8 + 6 = 14, with no repeated ids and the end of the list
        // reached.
        assertEquals(14, technology.items.size());
        assertEquals(14, technology.items.stream().map(FeedItem::getId).distinct().count());
        assertTrue(technology.endOfList);

        // After a restart the user is read back from users-v6.db with the same sections.
        assertEquals(ids(user.getSections()), ids(new User(user.uid).getSections()));
    }

    @Test
    public void upgradeFromBeforeVersion4MakesTheTablesAnew() {
        // A null path gives an in-memory database.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // An old sections table with only id and uid.
        db.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT)");
        // Upgrading from 3 to 10 must recreate the tables; the inserts below fail unless the new
        // columns exist.
        new MagazinesDbFactory(FlipboardManager.instance).invoke().onUpgrade(db, 3, 10);
        db.execSQL("INSERT INTO sections(uid, metaData, descriptor) VALUES ('1', NULL, NULL)");
        db.execSQL("INSERT INTO magazines(uid, descriptor) VALUES ('1', NULL)");
    }
}
