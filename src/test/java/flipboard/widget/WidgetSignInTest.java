package flipboard.widget;

import static flipboard.service.StandInServer.idleUntil;
import static flipboard.widget.WidgetTest.PICTURED;
import static flipboard.widget.WidgetTest.title;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.SectionUpdater;
import flipboard.service.StandInServer;

/** After a sign-out and another user's sign-in, the widget shows the new user's cover stories (a class of its own: the widget manager outlives a test). */
@RunWith(RobolectricTestRunner.class)
public class WidgetSignInTest {
    @Test
    public void afterASignOutAndAnotherSignInTheWidgetShowsTheNewUsersCoverStories() {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        LoginFor.user("ada", "lovelace42");
        // Ada's cover stories (none has a picture) are read and kept on the device.
        SectionUpdater.refreshSection(FlipboardManager.instance.getUser().mainSection, true);
        idleUntil("ada's cover stories", WidgetSignInTest::coverStoriesRead);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int small = widgets.createWidget(FlipboardWidgetSmall.class, R.layout.widget_small);
        assertFalse(FlipboardWidgetManager.getInstance().hasItems());

        FlipboardManager.instance.logOut(null);
        // The signed-out cover stories are read before the next sign-in, as while its screen is filled in.
        idleUntil("the signed-out cover stories", WidgetSignInTest::coverStoriesRead);
        // Grace follows the topics whose stories have pictures; the widget shows them when they come.
        LoginFor.user("grace", "hopper1906");
        idleUntil("the widget's story", () -> PICTURED.contains(title(widgets, small)));
    }

    private static boolean coverStoriesRead() {
        return FlipboardManager.instance.getUser().mainSection.hasItems()
                && !FlipboardManager.instance.getUser().mainSection.updating.get();
    }
}
