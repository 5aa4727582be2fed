/*
 * Checks where a feed item's video opens, depending on its link. openVideo signs in, opens the
 * Film section, waits for item film-03, replaces its source URL and opens it as the video
 * indicator would, returning the intent that was started; each test builds VideoActivity from it.
 * A file URL plays in VideoActivity's own VideoView and reports usage to the server, while a
 * YouTube watch link is handed on to YouTubePlayerActivity.
 */
package flipboard.activities;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.ConfigSettingStore;
import flipboard.service.LoginFor;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import flipboard.util.NavigationHelper;
import server.FlapServer;

/** The video screens: a video file plays in the app's player, a YouTube link in the YouTube player. */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {

    /** Opens the film section as ada and the video of film-03 (its link set to url) as its video indicator does. */
    private static Intent openVideo(String url) {
        LoginFor.user("ada", "lovelace42");
        SectionActivity sectionActivity = Robolectric.buildActivity(SectionActivity.class, NavigationHelper.createSectionIntent(
                RuntimeEnvironment.getApplication(), "flipboard/topic%2Ffilm", "test")).setup().visible().get();
        Section section = sectionActivity.sectionFragment.sectionView.section;
        // Items arrive asynchronously, so the lookup is retried until film-03 is present.
        idleUntil("the section's items", () -> section.findItemById("film-03") != null);
        FeedItem item = section.findItemById("film-03");
        // Overwrites the item's link so one feed item serves both tests with different URLs.
        item.setSourceURL(url);
        NavigationHelper.openVideoArticle(sectionActivity, item, section, "layout_video_indicator", null);
        return shadowOf(sectionActivity).getNextStartedActivity();
    }

    @Test
    public void aVideoFilePlaysInTheAppsPlayerUntilItEnds() {
        FlapServer server = StandInServer.shared();
        String url = server.url() + "/video/film-03.mp4";
        // Waits until the app's usage host is the server's, so the usage event awaited at the end
        // is sent there.
        idleUntil("the usage url", () -> server.usageUrl().equals(ConfigSettingStore.getSetting().UsageV2Host));
        Intent started = openVideo(url);
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        ShadowVideoView player = shadowOf(video.videoView);
        assertEquals(url, player.getVideoURIString());
        assertTrue(video.findViewById(R.id.video_landscape_layout) == video.videoView.getParent());

        // Calls the completion listener directly, with no MediaPlayer, to end playback. The screen
        // then finishes with result code 3 and a playback percent of 100.
        player.getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        assertEquals(3, shadowOf(video).getResultCode());
        assertEquals(100, video.playbackPercent);
        // The playback's usage names the video's address (the article_url the launcher hands on).
        idleUntil("the playback's usage", () -> server.usageBatches().stream().flatMap(List::stream)
                .anyMatch(e -> url.equals(((Map<?, ?>) ((Map<?, ?>) e).get("event_data")).get("url"))));
    }

    @Test
    public void aYouTubeLinkOpensTheYouTubePlayerWithItsVideo() {
        StandInServer.shared();
        Intent started = openVideo("https://www.youtube.com/watch?v=abc123&t=30");
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        // VideoActivity starts the YouTube player for a result rather than playing the link
        // itself. The video id is the watch link's v parameter, so t=30 is not part of it.
        Intent youTube = shadowOf(video).getNextStartedActivityForResult().intent;
        assertEquals(YouTubePlayerActivity.class.getName(), youTube.getComponent().getClassName());
        assertEquals("abc123", youTube.getStringExtra("youtube_video_id"));

        YouTubePlayerActivity player = Robolectric.buildActivity(YouTubePlayerActivity.class, youTube).setup().visible().get();
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.video_container) instanceof com.google.android.b.a.d_2);
        assertTrue(player.getVideoContainer() != null);
        // The toolbar shows (light on the black screen) with the item's actions: like, comment, flip, share and its menu.
        FLToolbar toolbar = (FLToolbar) player.findViewById(R.id.toolbar);
        // isShown, a non-zero height and isInverted are all required, so a toolbar that is present
        // but collapsed fails.
        assertTrue(toolbar.isShown() && toolbar.getHeight() > 0 && toolbar.isInverted());
        assertTrue(toolbar.getMenu().findItem(R.id.menu_like) != null && toolbar.getMenu().findItem(R.id.menu_item_view_on_web) != null);
    }
}
