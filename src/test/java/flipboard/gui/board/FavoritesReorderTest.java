package flipboard.gui.board;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.reorder.ReorderCallback;
import flipboard.io.MessageBus;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import flipboard.toolbox.usage.UsageEvent;
import server.FlapServer;

/** Job 6: dragging a favorite in the reorder sheet changes the server's order. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesReorderTest {
    private static final String TECH = "flipboard/topic%2Ftechnology";
    private static final String TRAVEL = "flipboard/topic%2Ftravel";

    @Test
    public void draggingAFavoriteMovesItOnTheServer() {
        FlapServer server = StandInServer.start();
        long uid = server.uid("grace");
        LoginFor.user("grace", "hopper1906");
        MessageBus.INSTANCE.addFavorite2(new Section(TECH, "topic", "Technology", "flipboard", null, false), "test").toBlocking().first();
        MessageBus.INSTANCE.addFavorite2(new Section(TRAVEL, "topic", "Travel", "flipboard", null, false), "test").toBlocking().first();

        FlipboardActivity activity = Robolectric.buildActivity(FlipboardActivity.class).setup().get();
        FavoritesReorderDialog sheet = new FavoritesReorderDialog(activity, null, UsageEvent.MethodEventData.overflow_menu);
        sheet.show();
        // Cover stories come first and stay there; the favorites follow.
        idleUntil("the favorites", () -> sheet.getSections().size() == 3);
        assertEquals(Section.COVER_STORIES_ID, sheet.getSections().get(0).tocSection.getRemoteid());

        // The drag as the touch helper reports it: one step over the row above, then the drop.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.favorites_reorder_recycler_view);
        ReorderCallback.DragListener rows = (ReorderCallback.DragListener) list.getAdapter();
        RecyclerView.ViewHolder travel = list.findViewHolderForAdapterPosition(2);
        RecyclerView.ViewHolder tech = list.findViewHolderForAdapterPosition(1);
        assertEquals(false, rows.canDrag(list.findViewHolderForAdapterPosition(0)));
        rows.onItemMoved(travel, tech);
        rows.onItemDropped(2, travel, 1, tech);
        idleUntil("the server's new order", () -> server.favorites(uid).equals(Arrays.asList(TRAVEL, TECH)));
        assertEquals(TRAVEL, sheet.getSections().get(1).tocSection.getRemoteid());
    }
}
