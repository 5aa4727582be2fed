/*
 * Tests MediaPlayerService with Robolectric's shadow media player. Each URL is registered with a
 * MediaInfo of 60000 ms duration and a preparation delay. The service is built with a JSON track
 * list under "audio_tracks" and started. shown() inflates the big view of notification 3, so its
 * text can be read and its buttons clicked. A click starts the service with an intent that the
 * test takes from the shadow application and delivers itself through withIntent(...).startCommand.
 * The test then idles the main looper and checks the player state and the updated notification.
 */
package flipboard.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.service.audio.MediaPlayerService;

/** The audio notification shows the playing track, and its controls act on the player service. */
@RunWith(RobolectricTestRunner.class)
public class AudioNotificationTest {
    final Application app = RuntimeEnvironment.getApplication();

    View shown() {
        // Each call rebuilds the view from the currently posted notification, so it shows the
        // latest update; apply inflates the remote views into a throwaway FrameLayout.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        return n.bigContentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void showsTheTrackAndItsControlsDriveThePlayer() {
        for (String url : new String[]{"http://localhost/one.mp3", "http://localhost/two.mp3"}) {
            // A preparation delay of 0 ms lets each track become ready as soon as the looper
            // idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        Intent start = new Intent(app, MediaPlayerService.class).putExtra("audio_tracks",
                "[{\"url\":\"http://localhost/one.mp3\",\"title\":\"Morning News\",\"artist\":\"Radio One\"},"
                        + "{\"url\":\"http://localhost/two.mp3\",\"title\":\"Evening News\"}]");
        // startCommand(flags 0, startId 1) delivers the intent holding the track list.
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class, start).create().startCommand(0, 1);
        // Idling lets preparation finish and the first track start.
        ShadowLooper.idleMainLooper();
        assertTrue(MediaPlayerService.isPlaying());
        View view = shown();
        assertEquals("Morning News", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Radio One", ((TextView) view.findViewById(R.id.content)).getText().toString());
        // While playing, the play/pause button is described as pause.
        assertEquals(app.getString(R.string.pause_button), view.findViewById(R.id.notification_button_play_pause).getContentDescription());

        // Each control sends its action to the service, which acts on it and updates the notification.
        int[] controls = {R.id.notification_button_play_pause, R.id.notification_button_next, R.id.close};
        for (int control : controls) {
            shown().findViewById(control).performClick();
            // The shadow application only records the start, so the test hands the intent to the
            // running service itself.
            Intent sent = shadowOf(app).getNextStartedService();
            assertEquals(MediaPlayerService.class.getName(), sent.getComponent().getClassName());
            // The same startId, 2, is reused for every control.
            service.withIntent(sent).startCommand(0, 2);
            ShadowLooper.idleMainLooper();
            // The order matters: pause first, then next resumes playback on the second track, then
            // close.
            if (control == R.id.notification_button_play_pause) {
                assertFalse(MediaPlayerService.isPlaying());
                assertEquals(app.getString(R.string.play_button), shown().findViewById(R.id.notification_button_play_pause).getContentDescription());
            } else if (control == R.id.notification_button_next) {
                assertTrue(MediaPlayerService.isPlaying());
                assertEquals("Evening News", ((TextView) shown().findViewById(R.id.title)).getText().toString());
            }
        }
        // The close control, checked after the loop, made the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void replayAfterAPausePlaysTheTrackAgain() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/one.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent start = new Intent(app, MediaPlayerService.class).putExtra("audio_tracks", "[{\"url\":\"http://localhost/one.mp3\",\"title\":\"Morning News\"}]");
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // The pause is sent straight as audio_action, without idling, so it takes effect during
        // the command.
        service.withIntent(new Intent(app, MediaPlayerService.class).putExtra("audio_action", MediaPlayerService.ACTION_PAUSE)).startCommand(0, 2);
        assertFalse(MediaPlayerService.isPlaying());

        // After a pause this button is the replay control.
        shown().findViewById(R.id.notification_button_special).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        ShadowLooper.idleMainLooper();
        assertTrue(MediaPlayerService.isPlaying());
        assertEquals(app.getString(R.string.pause_button), shown().findViewById(R.id.notification_button_play_pause).getContentDescription());
    }

    @Test
    public void playAfterTheAppWentToTheBackgroundWhileTheTrackLoadedPlaysIt() {
        // A 500 ms preparation delay keeps the track loading while the screen goes to the
        // background.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/one.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 500));
        ActivityController<FlipboardActivity> screen = Robolectric.buildActivity(FlipboardActivity.class).setup();
        Intent start = new Intent(app, MediaPlayerService.class).putExtra("audio_tracks", "[{\"url\":\"http://localhost/one.mp3\",\"title\":\"Morning News\"}]");
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class, start).create().startCommand(0, 1);
        // No idle follows the start, so the track is still buffering.
        assertTrue(MediaPlayerService.isBuffering());
        // The activity was set up first, so pause and stop move the app to the background
        // mid-load.
        screen.pause().stop();

        shown().findViewById(R.id.notification_button_play_pause).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Advancing 500 ms covers the preparation delay, so the play requested during buffering
        // takes effect.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(MediaPlayerService.isBuffering());
        assertTrue(MediaPlayerService.isPlaying());
    }
}
