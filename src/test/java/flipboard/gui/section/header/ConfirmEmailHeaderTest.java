package flipboard.gui.section.header;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import flipboard.app.R;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.board.HomeCarouselTest;
import flipboard.gui.board.ProfilePageView;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.StandInServer;
import server.FlapServer;

/** The confirm-email link puts the prompt on the home's profile page; a changed address goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmEmailHeaderTest {

    /**
     * Reads the address held on the user's flipboard account, so the test can poll until the
     * changed address has reached the account.
     */
    private static String accountEmail() {
        return FlipboardManager.instance.getUser().getAccount("flipboard").userService.getEmail();
    }

    @Test
    public void theConfirmLinkShowsThePromptWhereABlankAddressIsRefusedAndANewOneStored() {
        FlapServer server = StandInServer.start();
        long uid = server.uid("grace");
        HomeCarouselActivity home = HomeCarouselTest.openHome(server, uid, null);
        // The refresh is started here so the following wait can poll for a logged-in account
        // together with the header page.
        FlipboardManager.instance.getUser().refreshUserInfo(null);
        idleUntil("the account and the profile page", () -> FlipboardManager.instance.getUser().isLoggedIn()
                && home.homeCarouselPagerAdapter.getHeaderPage() != null);
        ProfilePageView profile = home.homeCarouselPagerAdapter.getHeaderPage();
        // Not due yet: the prompt waits a day after the first launch.
        assertNull(profile.findViewById(R.id.confirm_email_header));

        // The link from the confirmation mail asks for it at once.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showverifyemail")).setClass(RuntimeEnvironment.getApplication(), FlipboardUrlHandler.class);
        // Only create() runs on the handler activity; the prompt is then looked for on the profile
        // page already held above, not in the handler.
        Robolectric.buildActivity(FlipboardUrlHandler.class, link).create();
        idleUntil("the prompt", () -> profile.findViewById(R.id.confirm_email_header) != null);
        ConfirmEmailHeaderView header = profile.findViewById(R.id.confirm_email_header);
        assertEquals("grace@example.com", header.emailEditTextView.getText().toString());
        // Inside the header's padding, the address field sits below the message.
        idleUntil("the laid-out prompt", () -> header.getHeight() > 0 && !header.isLayoutRequested());
        // The layout wait above matters: before a layout pass every bound is zero, and these
        // comparisons would pass without proving anything.
        assertTrue(header.messageTextView.getBottom() <= header.emailEditTextView.getTop());
        assertTrue(header.emailEditTextView.getBottom() <= header.getHeight() - header.getPaddingBottom());

        // Two spaces count as blank, so the confirm click must bring up the dialog tagged
        // error_dialog.
        header.emailEditTextView.setText("  ");
        header.confirmButtonView.performClick();
        idleUntil("the error", () -> home.getSupportFragmentManager().findFragmentByTag("error_dialog") != null);

        header.emailEditTextView.setText(" grace@navy.example ");
        header.confirmButtonView.performClick();
        idleUntil("the account's new address", () -> "grace@navy.example".equals(accountEmail()));
        // Once the account shows the new address, the server's record for the uid and the success
        // dialog are checked without any further wait.
        assertEquals("grace@navy.example", server.email(uid));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("confirm_success_dialog"));
    }
}
