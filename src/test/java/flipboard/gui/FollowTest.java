package flipboard.gui;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.community.FollowDiscoveryListItemView;
import flipboard.gui.community.FollowDiscoveryListView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import server.FlapServer;

/** Jobs 3 and 4: the follow button follows and unfollows a user; the follow-discovery list follows one. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {

    /**
     * Signs in and waits until the login callback fires, whatever status it carries, so a caller
     * learns of a failed login only from later checks.
     */
    private static void login(String username, String password) {
        AtomicBoolean done = new AtomicBoolean();
        FlipboardManager.instance.login(username, password, (manager, status, message) -> done.set(true));
        idleUntil("the login", done::get);
    }

    /**
     * The server's stored state for the user, searched as text for the section ids that follows
     * add.
     */
    private static String serverState(FlapServer server, String username) {
        return server.userState(server.uid(username));
    }

    @Test
    public void followButtonFollowsAndUnfollowsAUserAndAnonymousGetsTheSignInPrompt() {
        FlapServer server = StandInServer.start();
        FlipboardActivity activity = Robolectric.buildActivity(FlipboardActivity.class).setup().get();
        // Grace's profile section; its id is what a follow writes into Ada's state on the server.
        Section grace = new Section("flipboard/user%2F1002", "profile", "Grace Hopper", "flipboard", null, false);
        // Signed out before the first button exists, so that button's click takes the anonymous
        // path.
        FlipboardManager.instance.logOut(null);

        FollowButton anonymous = new FollowButton(activity);
        activity.setContentView(anonymous);
        anonymous.setSection(grace);
        anonymous.findViewById(R.id.follow_button_internal).performClick();
        // An anonymous click opens the fragment tagged login instead of following, and the section
        // stays unfollowed.
        idleUntil("the sign-in prompt", () -> activity.getSupportFragmentManager().findFragmentByTag("login") != null);
        assertFalse(grace.isFollowed());

        login("ada", "lovelace42");
        FollowButton button = new FollowButton(activity);
        activity.setContentView(button);
        button.setSection(grace);
        button.findViewById(R.id.follow_button_internal).performClick();
        idleUntil("the follow on the server", () -> serverState(server, "ada").contains("flipboard/user%2F1002"));
        // Flipper child 1 is the following state; child 0, checked after the unfollow, is the
        // follow state.
        assertEquals(1, FollowButton.Companion.getFlipper(button).getDisplayedChild());

        button.findViewById(R.id.following_button_internal).performClick();
        // Tapping Following opens an AlertDialog, and its positive button confirms the unfollow.
        idleUntil("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the unfollow on the server", () -> !serverState(server, "ada").contains("flipboard/user%2F1002"));
        assertEquals(0, FollowButton.Companion.getFlipper(button).getDisplayedChild());
        assertFalse(grace.isFollowed());
    }

    @Test
    public void followDiscoveryListShowsTheRecommendedUsersAndFollowsOne() {
        FlapServer server = StandInServer.start();
        login("grace", "hopper1906");
        FlipboardActivity activity = Robolectric.buildActivity(FlipboardActivity.class).setup().get();
        // Inflated from its layout with no parent. Binding it to the people section with an empty
        // FeedItem makes it fetch its recommendations, which the wait below depends on.
        FollowDiscoveryListView list = (FollowDiscoveryListView) LayoutInflater.from(activity).inflate(R.layout.item_follow_discovery_list, null);
        activity.setContentView(list);
        list.bind(new Section("people", "topic", "People", "flipboard", null, false), new FeedItem());

        // The first recommended user, Ada Lovelace, is expected at child 1, and Grace Hopper at
        // child 2.
        FollowDiscoveryListItemView first = (FollowDiscoveryListItemView) list.getChildAt(1);
        TextView title = (TextView) first.findViewById(R.id.follow_discovery_list_item_title);
        idleUntil("the recommendations", () -> "Ada Lovelace".equals(title.getText().toString()));
        assertEquals("Grace Hopper", ((TextView) list.getChildAt(2).findViewById(R.id.follow_discovery_list_item_title)).getText().toString());

        first.findViewById(R.id.follow_button_internal).performClick();
        // Following Ada (user 1001) must reach Grace's state on the server and also mark the
        // section followed for the local user.
        idleUntil("the follow on the server", () -> serverState(server, "grace").contains("flipboard/user%2F1001"));
        assertTrue(FlipboardManager.instance.getUser().findSection("flipboard/user%2F1001").isFollowed());
    }

    @Test
    public void threeQuickFollowsAllStandInTheServersState() throws Exception {
        FlapServer server = StandInServer.start();
        // The putState call below sends the data %7B%7D, which is the URL-encoded {}, at the
        // revision the app holds.
        login("ada", "lovelace42");
        // The server's state moves on past the revision the app holds (as when a put is still on its way).
        new java.net.URL(server.url() + "/v1/social/putState/" + server.uid("ada") + "?revision="
                + FlipboardManager.instance.getUser().userState().getRevision() + "&data=%7B%7D").openStream().close();
        FlipboardActivity activity = Robolectric.buildActivity(FlipboardActivity.class).setup().get();
        // The three clicks run back to back with no idling between them, so the follows are in
        // flight together while the app's revision is already behind. Each one must still end up
        // in the server's state.
        for (String topic : new String[]{"sports", "travel", "music"}) {
            FollowButton button = new FollowButton(activity);
            activity.setContentView(button);
            button.setSection(new Section("flipboard/topic%2F" + topic, "topic", topic, "flipboard", null, false));
            button.findViewById(R.id.follow_button_internal).performClick();
        }
        // Each topic id is checked by text containment, so the order in which they reach the
        // server does not matter.
        idleUntil("the three follows at the server", () -> serverState(server, "ada").contains("topic%2Fsports")
                && serverState(server, "ada").contains("topic%2Ftravel") && serverState(server, "ada").contains("topic%2Fmusic"));
    }
}
