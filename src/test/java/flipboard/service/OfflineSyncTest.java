/*
 * Logs in, starts an OfflineFetchTask over the user's sections from a real activity, and waits
 * until the task reports that it has finished. The task's progress dialog and processed count are
 * then checked. The test waits again for the success dialog, since it is shown through the
 * activity's fragment manager after the task has finished.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity;
import server.FlapServer;

/** An offline sync fetches the user's sections and reports its progress to completion. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest {

    @Test
    public void syncFetchesEverySectionAndCompletes() {
        FlapServer server = StandInServer.start();
        User user = LoginFor.user("ada", "lovelace42");
        // The task needs an activity for its progress dialog and for the fragment manager that
        // shows the success dialog.
        FlipboardActivity screen = Robolectric.buildActivity(FlipboardActivity.class).setup().get();

        OfflineFetchTask task = new OfflineFetchTask(screen, user.getSections());
        task.startSync();
        StandInServer.idleUntil("the sync", () -> task.finished);
        // The logged-in user has three sections, and each one is counted.
        assertEquals(3, task.processedSections);
        // The progress dialog reaches 100 once the task completes.
        assertEquals(100, task.progressDialog.getProgress());
        for (Section section : user.getSections()) {
            assertTrue(section.getRemoteId(), section.hasItems());
        }
        // At least one social activity request reached the server during the sync.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /v1/social/activity/")));
        StandInServer.idleUntil("the success dialog",
                () -> screen.getSupportFragmentManager().findFragmentByTag("success") != null);
    }
}
