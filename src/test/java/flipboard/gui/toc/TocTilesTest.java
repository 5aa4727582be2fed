package flipboard.gui.toc;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import flipboard.activities.TOCActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import flipboard.service.User;
import server.FlapServer;

/** The tablet contents screen's tiles show their sections, and are edited away. */
// The cover test runs first, before the picture loader holds pictures from the other tests.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class TocTilesTest {

    /** The user's sections as the server holds them, loaded before the contents open (as for a returning user). */
    private static void switchTo(long uid, int sections) {
        // The wait ends only when the count matches exactly, for example 3 for ada in the deletion
        // test, so the tiles are built from a complete list.
        FlipboardManager.instance.switchUser(new User(String.valueOf(uid)));
        idleUntil("the user's sections", () -> FlipboardManager.instance.getUser().getSections().size() == sections);
    }

    private static TOCActivity openContents() {
        // commit() writes the flag before the activity is built, so the contents open past the
        // first-launch state.
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        // setup() takes the activity through creation to a started, resumed, visible screen.
        return Robolectric.buildActivity(TOCActivity.class).setup().get();
    }

    private static List<TileContainer> tiles(TOCActivity activity) {
        List<TileContainer> tiles = new ArrayList<>();
        // Tiles are collected in pager page order, then child order, so an index counts across all
        // pages; every child of a page is cast to TileContainer.
        for (TOCPage page : activity.pager.getPages()) {
            for (int i = 0; i < page.getChildCount(); i++) {
                tiles.add((TileContainer) page.getChildAt(i));
            }
        }
        return tiles;
    }

    private static List<String> titles(TOCActivity activity) {
        List<String> titles = new ArrayList<>();
        for (TileContainer tile : tiles(activity)) {
            TocColors face = tile.getCurrentTile();
            // A tile with no current face adds null, so a list comparison stays false until every
            // face is bound.
            titles.add(face == null ? null : String.valueOf(((TextView) face.findViewById(R.id.title_text_view)).getText()));
        }
        return titles;
    }

    private static List<Object> services(FlapServer server, long uid) {
        List<Object> services = new ArrayList<>();
        // Each entry of myServices is a map; only its "service" value is kept, so callers can
        // check contains("facebook").
        for (Object service : (List<?>) server.userInfo(uid).get("myServices")) {
            services.add(((java.util.Map<?, ?>) service).get("service"));
        }
        return services;
    }

    /** A long press lifts the tile and puts its page into editing; lifting the finger drops it. */
    private static void startEditing(TileContainer tile) {
        tile.performLongClick();
        TOCPage page = (TOCPage) tile.getParent();
        // The up event, at 0,0 with zero times, is dispatched on the parent page rather than the
        // tile.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(page.isShowingPage());
    }

    @Test
    public void aTileShowsItsSectionsTitleAndCover() {
        FlapServer server = StandInServer.shared();
        FlipboardManager.instance.switchUser(new User(String.valueOf(server.uid("grace"))));
        TOCActivity activity = openContents();
        // The whole list is compared, so an extra tile or a different order keeps the wait going.
        idleUntil("the tiles", () -> titles(activity).equals(List.of("#Sports", "#Travel")));

        // The first tile is #Sports; its face's image_view is the cover.
        FLMediaView cover = tiles(activity).get(0).getCurrentTile().findViewById(R.id.image_view);
        // The picture loader hands pictures over in batches, after a short delay; then the
        // loader's drawable replaces the placeholder.
        idleUntil("the cover picture", () -> {
            // Each poll advances the main looper 300 ms, so the loader's batch delay passes
            // between checks.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            android.graphics.drawable.Drawable picture = cover.getRegularImageView().getDrawable();
            // The drawable is matched by class name rather than by type.
            return picture != null && picture.getClass().getName().equals("com.squareup.picasso.PicassoDrawable");
        });
    }

    @Test
    public void editingDeletesATileAndTheServerForgetsTheSection() {
        FlapServer server = StandInServer.shared();
        long uid = server.uid("ada");
        switchTo(uid, 3);
        TOCActivity activity = openContents();
        idleUntil("the tiles", () -> titles(activity).equals(List.of("#Technology", "#Science", "#Food")));
        // Index 2 is #Food, the last of ada's three tiles.
        TileContainer food = tiles(activity).get(2);

        // Outside editing the delete button is hidden.
        assertEquals(View.GONE, food.getDeleteImage().getVisibility());
        startEditing(food);
        assertEquals(View.VISIBLE, food.getDeleteImage().getVisibility());
        food.getDeleteImage().performClick();

        // The server's state is matched as text on the url-encoded section ids; requiring
        // technology to remain makes the check fail if every section were dropped rather than only
        // food.
        idleUntil("the server's state without food", () -> server.userState(uid).contains("topic%2Ftechnology")
                && !server.userState(uid).contains("topic%2Ffood"));
        idleUntil("the page without the tile", () -> titles(activity).equals(List.of("#Technology", "#Science")));
        // The page is still being edited: a tap on a tile ends the editing rather than opening it.
        TOCPage page = activity.pager.getPages().get(0);
        assertTrue(page.isShowingPage());
        TileContainer science = tiles(activity).get(1);
        // The down event at 100,100 gives the tile a touch point before the click, unlike the
        // keyboard-style click in the last test.
        science.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        science.performClick();
        assertFalse(page.isShowingPage());
        // Once editing ends the delete button is hidden again.
        assertEquals(View.GONE, science.getDeleteImage().getVisibility());
    }

    @Test
    public void deletingASignedInServicesTileAsksBeforeSigningOut() {
        FlapServer server = StandInServer.shared();
        long uid = server.uid("grace");
        // grace signs in with her password; her facebook account's service then gives the section
        // followed from the contents screen.
        User user = LoginFor.user("grace", "hopper1906");
        user.followSection(new Section(user.getAccount("facebook").userService), "toc", null, null);
        // Waiting for the server to hold the facebook section means the tile is present when the
        // contents first load.
        idleUntil("the followed section at the server", () -> server.userState(uid).contains("\"remoteid\":\"facebook\""));
        TOCActivity activity = openContents();
        idleUntil("the facebook tile", () -> titles(activity).contains("Facebook"));
        // The tile is located by title, since its place among grace's tiles is not fixed here.
        TileContainer facebook = tiles(activity).get(titles(activity).indexOf("Facebook"));

        startEditing(facebook);
        facebook.getDeleteImage().performClick();
        // The latest dialog is the confirmation opened by the delete click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Asked first: the account stays until the answer.
        assertTrue(services(server, uid).contains("facebook"));
        // The positive button confirms the sign-out.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        idleUntil("the sign-out at the server", () -> !services(server, uid).contains("facebook"));
        // After the server forgets the service, the local user no longer has a facebook account
        // either.
        assertEquals(null, user.getAccount("facebook"));
    }

    @Test
    public void editingEndsWhenATileIsClickedWithoutATouch() {
        FlapServer server = StandInServer.shared();
        FlipboardManager.instance.switchUser(new User(String.valueOf(server.uid("grace"))));
        TOCActivity activity = openContents();
        idleUntil("the tiles", () -> titles(activity).contains("#Travel"));
        TileContainer travel = tiles(activity).get(titles(activity).indexOf("#Travel"));
        startEditing(travel);
        // A click from the keyboard or accessibility has no touch point: it ends the editing.
        travel.performClick();
        assertFalse(((TOCPage) travel.getParent()).isShowingPage());
    }
}
