/*
 * A Robolectric test that walks a new install through the first launch and checks the account and
 * home it ends with. openCover resets to a new install, waits for the first-launch config,
 * launches from a launcher tap and builds the category picker from the resulting intent; the
 * reminder test reuses it. The test picks three categories, presses done, and creates an account
 * through the provider sign-in. Each result is passed back by hand from sign-in to login and from
 * login to the picker. It then checks the user's sections, the first-launch flag and the home
 * carousel's pages.
 */
package flipboard.activities;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import flipboard.app.R;
import flipboard.app.flipping.CoverViewBase;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/** The first launch: cover, continue, three categories, done, a new account, then the home. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    /**
     * Returns the controller rather than the activity, so callers can drive the cover's lifecycle
     * themselves.
     */
    static ActivityController<FirstLaunchCategoryPickerActivity> openCover() {
        LaunchTest.newInstall();
        // The launch waits until the first-launch config has arrived, so every run starts with it
        // loaded.
        idleUntil("the first-launch config", () -> FlipboardManager.getFirstLaunchConfig() != null);
        Intent cover = LaunchTest.launch(LaunchTest.launcherTap());
        return Robolectric.buildActivity(FirstLaunchCategoryPickerActivity.class, cover).setup().visible();
    }

    @Test
    public void threeCategoriesAndANewAccountBecomeTheHomesSections() {
        FirstLaunchCategoryPickerActivity picker = openCover().get();
        ViewGroup content = picker.findViewById(android.R.id.content);
        ((CoverViewBase) content.getChildAt(0)).setCurrentViewIndex(1);
        ViewGroup grid = picker.findViewById(R.id.first_run_categories_grid);
        // Clicks the first three cells of the grid, making exactly three picks.
        for (int i = 0; i < 3; i++) {
            grid.getChildAt(i).performClick();
        }
        picker.findViewById(R.id.first_run_done_button).performClick();

        // done asks for an account first: the Google stand-in's made-up account is new to the server
        Intent create = shadowOf(picker).getNextStartedActivityForResult().intent;
        // Built from the same intent the picker started, so the login screen opens in its
        // create-account mode.
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class, create).setup().get();
        assertEquals(login.getString(R.string.create_account_prompt_title), ((TextView) login.findViewById(R.id.account_login_title)).getText().toString());
        // creating an account goes through a provider: the sign-in form is not shown
        assertEquals(View.GONE, login.findViewById(R.id.account_login_username).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.account_login_button).getVisibility());
        login.findViewById(R.id.account_login_google).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        Activity google = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        // Robolectric does not deliver results between activities, so the sign-in result is passed
        // to the login screen by hand.
        shadowOf(login).receiveResult(signIn, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
        idleUntil("the new account", login::isFinishing);
        // The login's result goes back to the picker with the same intent it was requested with,
        // so the picker matches it to its request.
        shadowOf(picker).receiveResult(create, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idleUntil("the first sections", picker::isFinishing);

        // the picks in the server's order, then its default section, each loaded from the server
        List<String> sections = Arrays.asList("flipboard/topic%2Ftechnology", "flipboard/topic%2Ftravel",
                "flipboard/topic%2Fscience", "flipboard/topic%2Ffood");
        // Collects the remote ids in the user's section order and checks that each section already
        // has items loaded.
        List<String> made = new ArrayList<>();
        for (Section section : FlipboardManager.instance.getUser().sections) {
            made.add(section.getRemoteId());
            assertTrue(section.hasItems());
        }
        // Four sections: the three picks in the server's order, then the food section as the
        // default.
        assertEquals(sections, made);
        assertFalse(FlipboardManager.isFirstLaunch());
        Intent home = shadowOf(picker).getNextStartedActivity();
        assertEquals(HomeCarouselActivity.class.getName(), home.getComponent().getClassName());
        HomeCarouselActivity carousel = Robolectric.buildActivity(HomeCarouselActivity.class, home).setup().get();
        // the server made the sections the new account's favorites: profile, cover stories, each pick, passions
        idleUntil("the home's pages", () -> carousel.homeCarouselPagerAdapter.getCount() == 7);
        for (int i = 0; i < sections.size(); i++) {
            // The sections start at page 2, after profile and cover stories; for example, the
            // fourth section, food, is page 5.
            assertEquals(sections.get(i), carousel.homeCarouselPagerAdapter.getSectionAt(i + 2).getRemoteId());
        }
    }
}
