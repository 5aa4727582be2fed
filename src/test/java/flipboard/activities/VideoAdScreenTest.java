/*
 * Follows a video ad from the Film section's feed to the full-screen ad player and checks the
 * metrics the server records for it. The user must follow the section, and the server must hold
 * that state, before SectionActivity is built. The test then waits for real pages, flips to the ad
 * and waits for its inline start metric. The tap's started intent builds VideoAdActivity, whose
 * player is driven by hand: its prepared and completion listeners are called with a MediaPlayer
 * that ShadowMediaPlayer knows, and the seek bar is moved with synthetic touches. metric counts
 * what arrived at the server for the ad item.
 */
package flipboard.activities;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import flipboard.app.R;
import flipboard.gui.section.SectionGroup;
import flipboard.gui.section.SectionView;
import flipboard.gui.section.item.VideoAdItemView;
import flipboard.gui.section.item.VideoItemViewsTest;
import flipboard.service.LoginFor;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import flipboard.util.NavigationHelper;
import server.FlapServer;

/** A tap on the Film section's video ad plays it full screen; its quartiles reach the server; the seek bar skips it. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdScreenTest {

    /** How many reports of the film ad's metric the server received. */
    private static long metric(FlapServer server, String name) {
        // Counts ad events whose metric equals name and whose item is film-ad-01, so events of
        // other items never inflate the counts awaited below.
        return server.adEvents().stream().filter(e -> name.equals(e.get("metric")) && "film-ad-01".equals(e.get("item"))).count();
    }

    @Test
    public void aTappedVideoAdPlaysFullScreenReportsItsQuartilesAndCanBeSkipped() throws IOException {
        FlapServer server = StandInServer.shared();
        String url = server.url() + "/video/film-ad-640.mp4";
        // Registers a 4000 ms duration with no preparation delay for the ad URL, so the
        // MediaPlayer prepared below succeeds against ShadowMediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Ada follows Film (the video ad screen finds the ad's section among the user's sections).
        LoginFor.user("ada", "lovelace42").followSection(new Section("flipboard/topic%2Ffilm", "topic", "Film", "flipboard", null, false), "test", null, null);
        idleUntil("Film in ada's state", () -> server.userState(server.uid("ada")).contains("topic%2Ffilm"));
        SectionActivity sectionActivity = Robolectric.buildActivity(SectionActivity.class,
                NavigationHelper.createSectionIntent(RuntimeEnvironment.getApplication(), "flipboard/topic%2Ffilm", "test")).setup().visible().get();
        SectionView view = sectionActivity.sectionFragment.sectionView;
        // The first group stays a LOADING page until content arrives, so all three checks are
        // needed before flipping.
        idleUntil("the section's pages", () -> !view.section.updating.get() && !view.getAdapter().getGroups().isEmpty()
                && view.getAdapter().getGroups().get(0).pageType != SectionGroup.PageType.LOADING);

        // Flip to the ad's page and wait for its inline video to start.
        VideoAdItemView ad = VideoItemViewsTest.flipTo(view, VideoAdItemView.class);
        idleUntil("the inline video's start", () -> metric(server, "playback_start") == 1);

        // A tap opens the full-screen player for the ad.
        ad.performClick();
        Intent started = shadowOf(sectionActivity).getNextStartedActivity();
        assertEquals(VideoAdActivity.class.getName(), started.getComponent().getClassName());
        VideoAdActivity screen = Robolectric.buildActivity(VideoAdActivity.class, started).setup().get();
        ShadowVideoView player = shadowOf(screen.videoPlayer);
        assertEquals(url, player.getVideoURIString());
        // Reference comparison: the player must sit directly in the landscape layout.
        assertTrue(screen.findViewById(R.id.video_landscape_layout) == screen.videoPlayer.getParent());
        assertEquals("Learn more", ((TextView) screen.vastLabel.findViewById(R.id.vast_call_to_action)).getText().toString());

        // The media is prepared and plays; dragging the seek bar to 90 % skips ahead.
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(url);
        media.prepare();
        // Sets the shadow VideoView's duration to the registered 4000 ms before its prepared
        // listener runs.
        player.setDuration(4000);
        player.getOnPreparedListener().onPrepared(media);
        assertTrue(screen.videoPlayer.isPlaying());
        SeekBar seekBar = screen.videoControls.seekBar;
        assertEquals(View.VISIBLE, screen.videoControls.getVisibility());
        // Runs posted work so the controls are laid out before the seek bar's size is read.
        ShadowLooper.idleMainLooper();
        // Touches land on the track between the paddings, at mid-height. 90 % along the track maps
        // to about 0.9 × 4000 = 3600 ms, hence the 3500–3700 window below.
        float y = seekBar.getHeight() / 2f, left = seekBar.getPaddingLeft(), right = seekBar.getWidth() - seekBar.getPaddingRight();
        long t = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, left + (right - left) * 0.9f, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, left + (right - left) * 0.9f, y, 0));
        int skippedTo = screen.videoPlayer.getCurrentPosition();
        assertTrue(skippedTo > 3500 && skippedTo < 3700);

        // The end: the quartiles and the completion go to the ad's metric and VAST URLs (each once), and the screen closes itself.
        player.getOnCompletionListener().onCompletion(media);
        assertTrue(screen.isFinishing());
        // The skip position and the fired-impression flags travel back to the calling screen in
        // the result intent.
        assertEquals(3, shadowOf(screen).getResultCode());
        assertEquals(skippedTo, shadowOf(screen).getResultIntent().getIntExtra("vast_seek_to", -1));
        assertArrayEquals(new boolean[]{true, true, true, true, true}, shadowOf(screen).getResultIntent().getBooleanArrayExtra("video_fired_imp"));
        idleUntil("the quartiles, the end and the watched time", () -> metric(server, "playback_first_quartile") == 1 && metric(server, "playback_midpoint") == 1
                && metric(server, "playback_third_quartile") == 1 && metric(server, "playback_complete") == 1 && metric(server, "vast_complete") == 1
                && metric(server, "playback_duration") == 1);
        // Still exactly one start: the full-screen playback did not report a second playback_start
        // for the ad.
        assertEquals(1, metric(server, "playback_start"));
    }
}
