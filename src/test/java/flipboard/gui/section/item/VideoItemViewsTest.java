package flipboard.gui.section.item;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.Map;

import flipboard.activities.SectionActivity;
import flipboard.app.flipping.FlippingContainer;
import flipboard.flip.FlipView;
import flipboard.gui.section.SectionGroup;
import flipboard.gui.section.SectionView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.StandInServer;
import flipboard.service.LoginFor;
import flipboard.util.NavigationHelper;
import server.FlapServer;

/** The Film section's pages show a storyboard video and a video ad (from the ad store), played by Robolectric's media player. */
@RunWith(RobolectricTestRunner.class)
public class VideoItemViewsTest {

    /** Opens the Film section as ada; the seed's videos last 4 s for Robolectric's media player. */
    private static SectionView open(FlapServer server) {
        for (String video : new String[]{"film-02-loop.mp4", "film-ad-640.mp4"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "/video/" + video), new ShadowMediaPlayer.MediaInfo(4000, 0));
        }
        LoginFor.user("ada", "lovelace42");
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        SectionActivity activity = Robolectric.buildActivity(SectionActivity.class,
                NavigationHelper.createSectionIntent(RuntimeEnvironment.getApplication(), "flipboard/topic%2Ffilm", "test")).setup().visible().get();
        SectionView view = activity.sectionFragment.sectionView;
        idleUntil("the section's pages", () -> !view.section.updating.get() && !view.getAdapter().getGroups().isEmpty()
                && view.getAdapter().getGroups().get(0).pageType != SectionGroup.PageType.LOADING);
        return view;
    }

    /**
     * Flips forward until the shown page holds a view of the type, and returns it; from the last page it
     * goes back to the first (whether the ad lands before or after the storyboard depends on when it comes).
     */
    public static <T extends View> T flipTo(SectionView view, Class<T> type) {
        Object[] found = new Object[1];
        idleUntil("a page with a " + type.getSimpleName(), () -> {
            ViewGroup page = (ViewGroup) ((FlippingContainer) view.getFlipView().getCurrentView()).getPage();
            for (int i = 0; i < page.getChildCount(); i++) {
                if (type.isInstance(page.getChildAt(i))) {
                    found[0] = page.getChildAt(i);
                    return true;
                }
            }
            FlipView flipView = view.getFlipView();
            if (flipView.getCurrentItem() == view.getAdapter().getCount() - 1 && !view.section.updating.get()) {
                flipView.setCurrentItem(0, false);
                return false;
            }
            float x = flipView.getWidth() / 2f, from = flipView.getHeight() / 2f, to = from / 2;
            long t = SystemClock.uptimeMillis();
            flipView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
            flipView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, (from + to) / 2, 0));
            flipView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, to, 0));
            flipView.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, to, 0));
            return false;
        });
        return type.cast(found[0]);
    }

    /** The ad events of that kind the server received whose parameter has the value. */
    private static long adEvents(FlapServer server, String kind, String key, String value) {
        return server.adEvents().stream().filter(e -> kind.equals(e.get("event_kind")) && value.equals(e.get(key))).count();
    }

    /** The first report of the item's metric that the server received. */
    private static Map<String, Object> metric(FlapServer server, String name, String item) {
        return server.adEvents().stream().filter(e -> name.equals(e.get("metric")) && item.equals(e.get("item"))).findFirst().orElse(null);
    }

    @Test
    public void aVideoAdAndAStoryboardVideoPlayOnTheirPages() {
        FlapServer server = StandInServer.shared();
        SectionView view = open(server);
        Activity activity = (Activity) view.getFlipView().getContext();

        // The video ad: its page shows, its VAST video plays (the footer replaces the label) and the impressions reach the server.
        VideoAdItemView ad = flipTo(view, VideoAdItemView.class);
        assertEquals("film-ad-01", ad.getFeedItem().getId());
        idleUntil("the ad's video playing", () -> ad.getVastFooterLayout().getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ad.getPromotedLabel().getVisibility());
        assertEquals("Promoted by Pocket Cameras", ad.getVastLabel().getText().toString());
        idleUntil("the impressions and the start", () -> adEvents(server, "impression", "impression_value", "film-ad-impression") == 1
                && adEvents(server, "impression", "impression_value", "film-ad-3p") == 1 && adEvents(server, "impression", "impression_value", "film-ad-vast") == 1
                && metric(server, "playback_start", "film-ad-01") != null && metric(server, "vast_start", "film-ad-01") != null);

        // Its call to action records the click and the VAST click tracking, and opens the click-through link.
        ad.getVastCallToActionButton().performClick();
        idleUntil("the clicks", () -> adEvents(server, "click", "click_value", "film-ad-click") == 1
                && adEvents(server, "click", "click_value", "film-ad-vast-click") == 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.url() + "/article/film-ad-01", opened.getDataString());

        // Two seconds of play, then the next page: the time viewed and watched go to the ad's metric URLs.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        StoryboardVideoView storyboard = flipTo(view, StoryboardVideoView.class);
        idleUntil("the ad's viewed and watched time", () -> metric(server, "viewed", "film-ad-01") != null && metric(server, "playback_duration", "film-ad-01") != null);
        assertTrue(Long.parseLong((String) metric(server, "playback_duration", "film-ad-01").get("value")) >= 2000);

        // The storyboard video loops muted; a tap opens its video full screen; leaving the page reports the loops.
        idleUntil("the storyboard video playing", () -> storyboard.getProgressBar().getVisibility() == View.GONE
                && storyboard.getVideoView().getCurrentPosition() >= 0 && storyboard.getVideoView().getDuration() == 4000);
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(2, storyboard.getVideoView().getLoopCount());
        storyboard.getVideoFrame().performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals("flipboard.activities.VideoAdActivity", full.getComponent().getClassName());
        assertEquals(server.url() + "/video/film-02.mp4", full.getStringExtra("url"));
        int page = view.getFlipView().getCurrentItem();
        view.getFlipView().setCurrentItem(page == 0 ? 1 : page - 1, false);
        idleUntil("the loops", () -> metric(server, "loops", "film-02") != null);
        assertEquals("3", metric(server, "loops", "film-02").get("value"));
    }

    @Test
    public void anAdWithoutColorsOfItsOwnShowsItsTextOnItsBackground() {
        SectionView view = open(StandInServer.shared());
        VideoAdItemView ad = flipTo(view, VideoAdItemView.class);
        FeedItem item = ad.getFeedItem();
        item.setTextColor(null);
        item.setBackgroundColor(null);
        ad.bind(view.section, item);
        int background = ((ColorDrawable) ad.getBackground()).getColor();
        assertNotEquals(background, ad.getTitle().getCurrentTextColor());
        assertNotEquals(background, ad.getPromotedLabel().getCurrentTextColor());
    }

    @Test
    public void aVideoThatCannotPlayShowsItsPoster() {
        FlapServer server = StandInServer.shared();
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.url() + "/video/film-ad-640.mp4"), new IOException("no video"));
        SectionView view = open(server);
        VideoAdItemView ad = flipTo(view, VideoAdItemView.class);
        idleUntil("the poster", () -> ad.getFallbackImage().getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ad.getVideoView().getVisibility());
        assertEquals(View.VISIBLE, ad.getVastFooterLayout().getVisibility());
    }
}
