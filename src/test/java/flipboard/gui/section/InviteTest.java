package flipboard.gui.section;

import static flipboard.gui.section.ItemMenuTest.confirm;
import static flipboard.gui.section.ItemMenuTest.find;
import static flipboard.gui.section.ItemMenuTest.open;
import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.LoginFor;
import flipboard.service.StandInServer;
import server.FlapServer;

/** The owner invites a contributor by email from the magazine's menu; the other user opens the link and accepts. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    private static final String ENGINES = "auth/flipboard/magazine%2F5001";

    private static void tapRow(String text) {
        // find matches a text view, but the clickable row is a container, so the loop climbs to
        // the first ancestor with a click listener; if the text is missing, find returns null and
        // this throws.
        View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
    }

    @Test
    public void anInviteByEmailIsAcceptedAndTheServerListsTheContributor() {
        FlapServer server = StandInServer.start();
        LoginFor.user("ada", "lovelace42");
        SectionActivity ada = open(ENGINES);
        Toolbar[] toolbar = new Toolbar[1];
        // The one-element array lets the lambda store the toolbar; polling continues until the
        // toolbar exists and the edit item is both present and visible.
        idleUntil("the magazine's menu", () -> (toolbar[0] = (Toolbar) ada.findViewById(R.id.section_header_toolbar)) != null
                && toolbar[0].getMenu().findItem(R.id.section_edit_magazine) != null
                && toolbar[0].getMenu().findItem(R.id.section_edit_magazine).isVisible());
        toolbar[0].getMenu().performIdentifierAction(R.id.section_edit_magazine, 0);
        // Each tapRow searches the latest dialog, so these three taps must follow the order in
        // which each sheet opens the next.
        tapRow(ada.getString(R.string.action_sheet_edit_section_format, "Ada's Engines"));
        tapRow(ada.getString(R.string.magazine_menu_edit_contributors));
        tapRow(ada.getString(R.string.magazine_invite_contributors));
        Intent[] chooser = new Intent[1];
        // The first started activity is a chooser, and the email itself is carried in its
        // EXTRA_INTENT.
        idleUntil("the email", () -> (chooser[0] = shadowOf(ada).getNextStartedActivity()) != null);
        Intent email = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        // The regex takes the first short link in the body, and group() reuses that match as the
        // link the second user opens.
        Matcher link = Pattern.compile("https://short-link\\.example/\\S+").matcher(email.getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertTrue(link.find());

        // Grace opens the link from the email: the magazine opens and asks her to accept.
        LoginFor.user("grace", "hopper1906");
        // Signing in as the second user has to happen before the handler is built, so the accept
        // runs under that account; create() alone is enough for the handler to start the section.
        FlipboardUrlHandler handler = Robolectric.buildActivity(FlipboardUrlHandler.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link.group()))).create().get();
        Intent[] section = new Intent[1];
        idleUntil("the magazine", () -> (section[0] = shadowOf(handler).getNextStartedActivity()) != null);
        assertEquals(ENGINES, section[0].getStringExtra("sid"));
        SectionActivity grace = Robolectric.buildActivity(SectionActivity.class, section[0]).setup().visible().get();
        confirm(grace, "accept_invite");
        // The contributor list must equal exactly the second user's uid as a string, so any other
        // entry fails the check.
        idleUntil("the contributor", () -> server.contributors(ENGINES).equals(Collections.singletonList(String.valueOf(server.uid("grace")))));
        idleUntil("the success message", () -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                grace.getString(R.string.accept_invite_success_message, "Ada's Engines")) != null);
        // The accepted magazine must also appear among the second user's magazines, matched by its
        // remoteid.
        assertTrue(server.magazines(server.uid("grace")).stream().anyMatch(m -> ENGINES.equals(m.get("remoteid"))));
    }
}
