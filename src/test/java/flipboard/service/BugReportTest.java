/*
 * Files a bug report through JiraClient.reportIssue against a tracker server and the app's server,
 * both started in this process. The report helper subscribes to the returned observable and puts
 * either its value or its error into one shared list. It then runs until that list is non-empty,
 * so each report has ended before the next one starts. The test files a report with a screenshot
 * and item data, then files one under an address the tracker does not know, then starts a report
 * from a toolbar menu item and checks its summary and reporter.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import server.JiraServer;

/** A bug report is filed at the tracker under the reporter its email finds, with its attachments. */
@RunWith(RobolectricTestRunner.class)
public class BugReportTest {
    /**
     * A thread-safe list, since the result may be added from a thread other than the one that
     * reads it; it holds a success or an error, and the type of the first element tells which one
     * came.
     */
    final List<Object> heard = new CopyOnWriteArrayList<>();

    void report(JiraClient.Issue issue, Uri screenshot, String email) {
        // Cleared first so that a result left from the previous report cannot end the wait below
        // at once.
        heard.clear();
        // The next handler and the error handler both add to the same list, so the wait ends as
        // soon as either one arrives.
        JiraClient.reportIssue(issue, screenshot, email).subscribe(heard::add, heard::add);
        StandInServer.idleUntil("the report", () -> !heard.isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void filesTheIssueWithItsAttachmentsUnderTheReporterFound() throws Exception {
        StandInServer.start();
        JiraServer jira = JiraServer.start();
        // Points the client at the tracker server through the preference key it reads its base URL
        // from, before any report is made.
        FlipboardManager.getPreferences().edit().putString("jira_baseurl", jira.url()).commit();
        User user = LoginFor.user("ada", "lovelace42");
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Compresses a blank 48 by 80 bitmap to PNG so the screenshot file has real content,
            // whose byte length is compared with the stored attachment further down.
            Bitmap.createBitmap(48, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JiraClient.Issue issue = new JiraClient.Issue();
        issue.fields.summary = "Science section stops loading";
        // The feed id is the remote id of the user's second section.
        issue.fields.feedId = user.getSections().get(1).getRemoteId();
        issue.itemData = "{\"id\":\"sci-02\"}";

        report(issue, Uri.fromFile(png), "ada@example.com");
        // The first issue filed is looked up as AND-1, and the toolbar's report later on as AND-2.
        Map<String, Object> filed = jira.issues().get("AND-1");
        assertEquals("Science section stops loading", filed.get("summary"));
        assertEquals("ada.lovelace", ((Map<String, Object>) filed.get("reporter")).get("name"));
        // containsAll lets extra attachments pass, and the message prints the actual names if one
        // of the listed ones is missing.
        assertTrue(jira.attachmentNames("AND-1").toString(), jira.attachmentNames("AND-1").containsAll(List.of("crash.json", "section.json", "item.json", "userstate.json",
                "messagebus.json", "screenshot.png", "experiments.txt", "network.json")));
        assertEquals("{\"id\":\"sci-02\"}", new String(jira.attachment("AND-1", "item.json"), "UTF-8"));
        assertEquals(png.length(), jira.attachment("AND-1", "screenshot.png").length);
        // A successful report adds the address it used to a string set kept in preferences.
        assertTrue(FlipboardManager.getPreferences().getStringSet("report_issue_previously_used_email_addresses", null).contains("ada@example.com"));

        // An address the tracker does not know files nothing.
        report(issue, null, "nobody@example.com");
        // With an unknown address the observable ends in an error, so the first element heard is
        // an exception and the tracker still holds only one issue.
        assertTrue(heard.get(0) instanceof RuntimeException);
        assertEquals(1, jira.issues().size());

        // From a screen's toolbar the report goes under the signed-in user's email (the store flavour offers
        // no report item, so it is put on the toolbar here).
        flipboard.activities.GenericFragmentActivity screen = org.robolectric.Robolectric.buildActivity(flipboard.activities.GenericFragmentActivity.class,
                flipboard.activities.GenericFragmentActivity.a(RuntimeEnvironment.getApplication(), "Accounts", flipboard.activities.GenericFragmentActivity.TYPE_ACCOUNTS, "test")).setup().visible().get();
        // The toolbar of an accounts screen that has been set up and made visible.
        android.view.Menu menu = screen.getToolbar().getMenu();
        // Checks that the flag is off and the menu has no report item, which is why the item is
        // added by hand below.
        assertTrue(!flipboard.app.AppInfo.INSTANCE.getReportBugEnabled() && menu.findItem(flipboard.app.R.id.debug_report_bug) == null);
        menu.add(0, flipboard.app.R.id.debug_report_bug, 0, "Report a bug");
        // performIdentifierAction runs the same handler that tapping the item would run.
        menu.performIdentifierAction(flipboard.app.R.id.debug_report_bug, 0);
        StandInServer.idleUntil("the toolbar's report", () -> jira.issues().containsKey("AND-2"));
        // The summary is the screen's name, not text the user typed.
        assertEquals("generic_fragment", jira.issues().get("AND-2").get("summary"));
        assertEquals("ada.lovelace", ((Map<String, Object>) jira.issues().get("AND-2").get("reporter")).get("name"));
        jira.stop();
    }
}
