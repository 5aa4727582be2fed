package flipboard.gui.notifications;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import com.google.android.gms.auth.api.signin.SignInActivity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.gui.section.ItemMenuTest;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import flipboard.util.NavigationHelper;
import server.FlapServer;

/**
 * The notifications tabs show what the server computed for the user; without an account, the sign-in prompt, which an
 * account created from it replaces.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTabsTest {

    /**
     * Blocks until the login callback runs, whatever status it reports; the steps that follow act
     * as that user.
     */
    private static void login(String username, String password) {
        AtomicBoolean done = new AtomicBoolean();
        FlipboardManager.instance.login(username, password, (manager, status, message) -> done.set(true));
        idleUntil("the login", done::get);
    }

    private static FlipboardActivity showTabs() {
        // visible() attaches the window so the tabs are laid out, which gives the screenshot
        // further down a non-zero size to draw.
        FlipboardActivity activity = Robolectric.buildActivity(FlipboardActivity.class).setup().visible().get();
        // commitNow adds the tabs fragment synchronously, so it is in the fragment manager as soon
        // as this returns.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, NotificationSubTabsFragment.newInstance(true)).commitNow();
        return activity;
    }

    /**
     * Looks one level into each top-level fragment's children for the first page of the given
     * type; null while the pager has not created that page, which is why callers poll it inside
     * idleUntil.
     */
    private static <T extends Fragment> T page(FlipboardActivity activity, Class<T> type) {
        for (Fragment tabs : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
                if (type.isInstance(page)) {
                    return type.cast(page);
                }
            }
        }
        return null;
    }

    /**
     * Turns each row into its item's text, or "row " plus its type when it has no item, so
     * itemless rows can be asserted too; a missing adapter gives an empty list, and both tabs'
     * lists are cast to SharedWithYouAdapter.
     */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        SharedWithYouAdapter adapter = (SharedWithYouAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            NotificationItem row = adapter.getEntry(i);
            texts.add(row.item != null ? row.item.getText() : "row " + row.type);
        }
        return texts;
    }

    @Test
    public void aUserWithoutAnAccountIsAskedForOneAndASignedInUserSeesTheServersNotificationsAndShares() throws Exception {
        FlapServer server = StandInServer.start();
        // With no account signed in, opening the section makes the server assign a plain device
        // user.
        FlipboardManager.instance.logOut(null);
        // A new user opens a section: the server gives the device a user, who has no account yet.
        SectionActivity section = Robolectric.buildActivity(SectionActivity.class, NavigationHelper.createSectionIntent(
                RuntimeEnvironment.getApplication(), "flipboard/topic%2Ftechnology", "test")).setup().visible().get();
        idleUntil("the device's user", () -> FlipboardManager.instance.getUser().hasUserId());
        // Liking asks for an account first.
        ItemMenuTest.menu(section, "tech-02", section.getString(R.string.like_button));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the confirmation, so the login activity has been started before
        // it is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(AccountLoginActivity.class.getName(), shadowOf(section).getNextStartedActivity().getComponent().getClassName());

        FlipboardActivity anonymous = showTabs();
        anonymous.findViewById(R.id.login_button).performClick();
        assertEquals(AccountLoginActivity.class.getName(), shadowOf(anonymous).getNextStartedActivity().getComponent().getClassName());

        // Creating an account with Google replaces the prompt with the notifications, once.
        AtomicInteger created = new AtomicInteger();
        // Only account-created events are counted; the final check expects exactly one, even after
        // the later sync.
        FlipboardManager.instance.addAccountObserver((manager, event, data) -> {
            if (event == FlipboardManager.AccountEvent.FLIPBOARD_ACCOUNT_CREATED) {
                created.incrementAndGet();
            }
        });
        ShadowLooper.idleMainLooper(); // ButterKnife takes a second click once the first has been handled
        anonymous.findViewById(R.id.create_account_button).performClick();
        // The create button starts the login screen in its create mode, whose title must be the
        // create prompt.
        AccountLoginActivity create = Robolectric.buildActivity(AccountLoginActivity.class, shadowOf(anonymous).getNextStartedActivity()).setup().get();
        assertEquals(create.getString(R.string.create_account_prompt_title), ((TextView) create.findViewById(R.id.account_login_title)).getText().toString());
        create.findViewById(R.id.account_login_google).performClick();
        Intent signIn = shadowOf(create).getNextStartedActivityForResult().intent;
        // The sign-in activity is built and its result delivered to the login screen by hand with
        // receiveResult.
        Activity google = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        shadowOf(create).receiveResult(signIn, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
        idleUntil("the new account", create::isFinishing);
        // The login button leaving the tabs' view tree shows that the prompt was replaced.
        idleUntil("the new account's notifications", () -> anonymous.findViewById(R.id.login_button) == null);
        // Later syncs of the new user are no new account: what Grace shares with the user shows in the sheet.
        FlipboardManager.instance.getUser().sync();
        // The share is added after the sync and addressed to the new user's numeric uid; the
        // refresh below fetches it.
        server.addShare(server.uid("grace"), Long.parseLong(FlipboardManager.instance.getUser().uid), "tech-02", "Welcome");
        page(anonymous, SharedWithYouFragment.class).onRefresh();
        idleUntil("the share with the new user", () -> rows(page(anonymous, SharedWithYouFragment.class).listView)
                .contains("Grace Hopper shared with you: Welcome"));
        assertEquals(1, created.get());

        // Grace follows Ada and shares an item with her.
        login("grace", "hopper1906");
        // The wait checks that the server stored this profile id in grace's state.
        FlipboardManager.instance.getUser().followSection(new Section("flipboard/user%2F1001", "profile", "Ada Lovelace", "flipboard", null, false), "test", null, null);
        idleUntil("the follow", () -> server.userState(server.uid("grace")).contains("flipboard/user%2F1001"));
        server.addShare(server.uid("grace"), server.uid("ada"), "sci-02", "Look at this");

        login("ada", "lovelace42");
        FlipboardActivity activity = showTabs();
        // The page can be absent at first, so the null check guards the read of its rows; the
        // comment row checked below is expected in the same load.
        idleUntil("the notifications", () -> page(activity, NotificationsFragment.class) != null
                && rows(page(activity, NotificationsFragment.class).listView).contains("Grace Hopper followed you"));
        NotificationsFragment notifications = page(activity, NotificationsFragment.class);
        assertEquals(true, rows(notifications.listView).contains("Grace Hopper commented: I want one."));

        idleUntil("the shares", () -> page(activity, SharedWithYouFragment.class) != null
                && rows(page(activity, SharedWithYouFragment.class).listView).contains("Grace Hopper shared with you: Look at this"));
        SharedWithYouFragment shared = page(activity, SharedWithYouFragment.class);
        // The last row of the shares list must be an itemless row of type 3.
        assertEquals("row 3", rows(shared.listView).get(rows(shared.listView).size() - 1));

        View root = activity.getWindow().getDecorView();
        // Draws the decor view into an ARGB bitmap at its laid-out size and writes it as a PNG
        // into target, creating that directory if needed; PNG is lossless, so the quality of 100
        // does not change the output.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/notifications-tabs.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Pull to refresh shows a comment made since.
        server.addComment("food-03", String.valueOf(server.uid("grace")), "Delicious");
        // The comment is added on the server only now, so only this refresh can bring it into the
        // already loaded list.
        notifications.onRefresh();
        idleUntil("the refreshed notifications", () -> rows(notifications.listView).contains("Grace Hopper commented: Delicious"));
    }
}
