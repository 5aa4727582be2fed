package flipboard.gui.board;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import flipboard.app.R;
import flipboard.gui.reorder.ReorderCallback;
import flipboard.io.MessageBus;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import server.FlapServer;

/** Edit home opens from the home's menu; dragging a favorite in it changes the server's order. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesReorderTest {
    private static final String TECH = "flipboard/topic%2Ftechnology";
    private static final String TRAVEL = "flipboard/topic%2Ftravel";
    private static final String SPORTS = "flipboard/topic%2Fsports";

    @Test
    public void draggingAFavoriteMovesItOnTheServer() {
        FlapServer server = StandInServer.start();
        long uid = server.uid("grace");
        LoginFor.user("grace", "hopper1906");
        // Each add blocks until it is done, so the server's order is technology, travel, sports
        // before the sheet opens.
        MessageBus.INSTANCE.addFavorite2(new Section(TECH, "topic", "Technology", "flipboard", null, false), "test").toBlocking().first();
        MessageBus.INSTANCE.addFavorite2(new Section(TRAVEL, "topic", "Travel", "flipboard", null, false), "test").toBlocking().first();
        MessageBus.INSTANCE.addFavorite2(new Section(SPORTS, "topic", "Sports", "flipboard", null, false), "test").toBlocking().first();

        // Edit home, from the home's menu.
        HomeCarouselActivity home = HomeCarouselTest.openHome(server, uid, null);
        // A RoboMenu filled through onCreateOptionsMenu lets the edit item be selected without a
        // toolbar.
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findItem(R.id.home_edit_favorites));
        // With three favorites the list has four rows. Waiting for a holder at position 3 makes
        // sure the last row is laid out before holders are fetched.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.favorites_reorder_recycler_view);
        // Cover stories come first and stay there; the favorites follow.
        idleUntil("the favorites", () -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(3) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The drag as the touch helper reports it: one step over the row above, then the drop.
        ReorderCallback.DragListener rows = (ReorderCallback.DragListener) list.getAdapter();
        RecyclerView.ViewHolder travel = list.findViewHolderForAdapterPosition(2);
        RecyclerView.ViewHolder tech = list.findViewHolderForAdapterPosition(1);
        assertEquals(false, rows.canDrag(list.findViewHolderForAdapterPosition(0)));
        rows.onItemMoved(travel, tech);
        // Dropping travel from position 2 onto position 1 swaps it with technology, so the
        // server's order becomes travel, technology, sports.
        rows.onItemDropped(2, travel, 1, tech);
        idleUntil("the server's new order", () -> server.favorites(uid).equals(Arrays.asList(TRAVEL, TECH, SPORTS)));
        // Home page 2 is the first favorite, after the profile page and cover stories.
        idleUntil("the home's new order", () -> TRAVEL.equals(home.homeCarouselPagerAdapter.getSectionAt(2).tocSection.getRemoteid()));

        // A row's remove: the sheet lists the server's favorites, so a drag afterwards is accepted.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.favorites_remove_icon).performClick();
        // Row 1 held travel after the drag, so removing it leaves two favorites and three rows:
        // cover stories, technology and sports.
        idleUntil("the sheet after the remove", () -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
        assertEquals(Arrays.asList(TECH, SPORTS), server.favorites(uid));
        TextView count = list.getRootView().findViewById(R.id.favorites_reorder_count);
        assertTrue(count.getText().toString().startsWith("2 "));
        // Sports, now at position 2, is dragged over position 1. The server putting it first shows
        // that the sheet works from the server's list after the remove, not from the list it had
        // before.
        RecyclerView.ViewHolder sports = list.findViewHolderForAdapterPosition(2);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(1);
        rows.onItemMoved(sports, first);
        rows.onItemDropped(2, sports, 1, first);
        idleUntil("the server's order after the remove", () -> server.favorites(uid).equals(Arrays.asList(SPORTS, TECH)));
    }
}
