/*
 * Opens the photography section screen for a seeded user and checks several item views. Every test
 * starts with open() and reaches its item through itemView, which flips forward one page per poll.
 * The view field is set by open() and read by itemView, so open() must run first in each test. The
 * round-up, overlay and storyboard tests inspect structure, spacing, usage stats and a simulated
 * swipe. The audio test starts the media player service by hand, drives it with the notification's
 * buttons, and checks which audio view is marked as playing.
 */
package flipboard.gui.section.item;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import flipboard.activities.AudioPlayerActivity;
import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.app.flipping.FlippingContainer;
import flipboard.gui.CarouselView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.SectionGroup;
import flipboard.gui.section.SectionPage;
import flipboard.gui.section.SectionView;
import flipboard.service.FlipboardManager;
import flipboard.service.StandInServer;
import flipboard.service.User;
import flipboard.service.audio.MediaPlayerService;
import flipboard.util.NavigationHelper;
import server.FlapServer;

/**
 * A section page shows a round-up, an overlay and a storyboard carousel in their own views.
 * An audio item plays when tapped.
 * The view of the audio item that plays looks so, as the player moves from track to track.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryItemViewsTest {

    /**
     * Set by open() and read by itemView; JUnit makes a fresh instance for each test, so no view
     * carries over from one test to the next.
     */
    private SectionView view;

    /** Opens the photography section's screen as the app does and waits until its pages are made. */
    private SectionView open() {
        FlapServer server = StandInServer.start();
        // The user is switched and the first-launch flag committed before the activity is built,
        // so both are in place when the section screen starts.
        FlipboardManager.instance.switchUser(new User(String.valueOf(server.uid("ada"))));
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        SectionActivity activity = Robolectric.buildActivity(SectionActivity.class,
                NavigationHelper.createSectionIntent(RuntimeEnvironment.getApplication(), "flipboard/feed%2Fphotography", "test")).setup().visible().get();
        view = activity.sectionFragment.sectionView;
        // Ready means the section is not updating, there is at least one group, and the first
        // group is no longer the loading page.
        idleUntil("the section's pages", () -> !view.section.updating.get() && !view.getAdapter().getGroups().isEmpty()
                && view.getAdapter().getGroups().get(0).pageType != SectionGroup.PageType.LOADING);
        return view;
    }

    /** Flips forward, as the pages come, to the page that shows the item and gives its item view. */
    private SectionItem itemView(String id) {
        SectionItem[] found = new SectionItem[1];
        // Each poll first searches the current page and only then flips; found[0] carries the
        // matching holder out of the lambda.
        idleUntil("the page showing " + id, () -> {
            SectionPage page = (SectionPage) ((FlippingContainer) view.getFlipView().getCurrentView()).getPage();
            for (SectionItem holder : page.getItemViewHolders()) {
                if (holder.getItem() != null && id.equals(holder.getItem().getId())) {
                    found[0] = holder;
                    return true;
                }
            }
            // No flip happens while the section is still updating; the same page is searched again
            // on the next poll.
            if (!view.section.updating.get()) {
                // Flips forward one page with animation off, so the next poll searches the
                // following page.
                view.getFlipView().setCurrentItem(view.getFlipView().getCurrentItem() + 1, false);
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void aRoundUpShowsItsItemAboveItsSimilarItems() {
        open();
        RoundUpItemView roundUp = (RoundUpItemView) itemView("photo-01");
        // The round-up's child holder is a PostItemView that carries the round-up's own item,
        // photo-01.
        assertTrue(roundUp.getChildViewHolder() instanceof PostItemView);
        assertEquals("photo-01", roundUp.getChildViewHolder().getItem().getId());
        // The sideways recycler holds three similar items.
        assertEquals(3, roundUp.getRecyclerView().getAdapter().getItemCount());
        // While its page is shown the round-up pages sideways: an edge swipe no longer goes back,
        // and the similar items in view are counted as seen.
        assertFalse(((flipboard.activities.FlipboardActivity) roundUp.getContext()).swipeBackEnabled);
        // photo-01a is one of the similar items; it counts as seen once it shows among the usage
        // stats' ungrouped items.
        assertTrue(view.getUsageStats().getUngroupedItems().stream().anyMatch(item -> "photo-01a".equals(item.getId())));
    }

    @Test
    public void aRoundUpBoundAgainKeepsOneSpacingBetweenItsSimilarItems() {
        open();
        RoundUpItemView roundUp = (RoundUpItemView) itemView("photo-01");
        SectionPage page = (SectionPage) ((FlippingContainer) view.getFlipView().getCurrentView()).getPage();
        // Binding the page twice more must not stack decorations: after two refreshes the recycler
        // still has exactly one.
        page.refreshItems();
        page.refreshItems();
        assertEquals(1, roundUp.getRecyclerView().getItemDecorationCount());
    }

    @Test
    public void anImageWithOverlaysShowsThemOverIt() {
        open();
        OverlayContainerView overlay = (OverlayContainerView) itemView("photo-02");
        FLStaticTextView text = null;
        // The loop keeps the last text child it finds, so when there are several overlay texts,
        // the last one is the one checked.
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i) instanceof FLStaticTextView) {
                text = (FLStaticTextView) overlay.getChildAt(i);
            }
        }
        assertNotNull(text);
        // Its image loads from the server under the overlays.
        flipboard.gui.FLMediaView image = (flipboard.gui.FLMediaView) overlay.getChildAt(0);
        // The drawable stays null until the image has loaded, so this polls for it.
        idleUntil("the image", () -> image.getRegularImageView().getDrawable() != null);
        assertEquals("Dunes at dawn", text.getText().toString());
        assertTrue(((ViewGroup.MarginLayoutParams) text.getLayoutParams()).bottomMargin > 0);
        assertEquals(View.VISIBLE, text.getVisibility());
    }

    @Test
    public void aSwipeOnAStoryboardMovesItsCarouselToTheNextStory() {
        open();
        StoryBoardCarouselView storyboard = (StoryBoardCarouselView) itemView("photo-03");
        CarouselView carousel = storyboard.getCarouselView();
        // The first story's view appears only after the carousel has filled, so this waits for it.
        idleUntil("the storyboard's first page", () -> carousel.getViewAt(0) != null);
        assertEquals(3, carousel.getViewCount());
        assertEquals("photo-03a", ((SectionItem) carousel.getViewAt(0)).getItem().getId());
        // The flip count is taken before the swipe, so the check at the end sees exactly one added
        // flip.
        int flips = view.getUsageStats().getFlipCount();

        // A swipe to the left, over most of the carousel's width.
        float y = carousel.getHeight() / 2f, from = carousel.getWidth() * 0.9f, to = carousel.getWidth() * 0.1f;
        // The gesture runs at mid-height from 90% to 10% of the width: a down, four moves 10 ms
        // apart that each cover a quarter of the way, then an up at 50 ms. With a width of 1000
        // the moves land at x 700, 500, 300 and 100.
        long t = SystemClock.uptimeMillis();
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 4; i++) {
            carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y, 0));
        }
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, y, 0));
        idleUntil("the second story", () -> carousel.getViewAt(1) != null);

        // Index 1 is the second story, so the swipe moved the carousel exactly one place.
        assertEquals(1, carousel.getCurrentItem());
        assertEquals("photo-03b", ((SectionItem) carousel.getViewAt(1)).getItem().getId());
        // The section counts the sideways page change as a flip.
        assertEquals(flips + 1, view.getUsageStats().getFlipCount());
    }

    @Test
    public void anAudioItemPlaysWhenTappedAndTheScreensAudioControlOpensThePlayer() {
        open();
        AudioView audio = (AudioView) itemView("photo-07");
        // Robolectric's media player plays what it is told of.
        for (String id : new String[]{"photo-07", "photo-08"}) {
            // Both audio URLs get media info, the second made by swapping the id in the first
            // one's URL. Each track lasts 500 ms with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getItem().getAudioURL().replace("photo-07", id)), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        // The background colour before playing, compared again after play and after pause.
        int notPlaying = ((ColorDrawable) audio.getBackground().getCurrent()).getColor();
        audio.performClick();
        Application app = RuntimeEnvironment.getApplication();
        // The click only records a service intent, because Robolectric does not run the service.
        // The test builds the service from that intent and delivers the command with start id 1.
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(MediaPlayerService.isPlaying());
        // The tapped item's view shows as playing: its background has another colour.
        assertTrue(audio.isActivated());
        assertNotEquals(notPlaying, ((ColorDrawable) audio.getBackground().getCurrent()).getColor());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 3 has its big content view inflated into a spare
        // FrameLayout, so its buttons can be clicked like ordinary views.
        View shown = shadowOf(notifications).getNotification(3).bigContentView.apply(app, new FrameLayout(app));
        assertEquals("Listening to a darkroom", ((TextView) shown.findViewById(R.id.title)).getText().toString());

        // The notification's pause pauses it.
        shown.findViewById(R.id.notification_button_play_pause).performClick();
        // Each notification button click only records another service intent, which the test
        // delivers by hand with the next start id.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(MediaPlayerService.isPlaying());
        assertFalse(audio.isActivated());
        assertEquals(notPlaying, ((ColorDrawable) audio.getBackground().getCurrent()).getColor());

        // The section screen's audio control opens the player screen.
        SectionActivity activity = (SectionActivity) view.getFlipView().getContext();
        View control = activity.findViewById(R.id.audio_control);
        assertEquals(View.VISIBLE, control.getVisibility());
        control.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), opened.getComponent().getClassName());
        // The player screen is built from the recorded intent, since Robolectric does not start
        // it; playerTitle is then watched as the tracks change.
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, opened).setup().get();
        TextView playerTitle = player.findViewById(R.id.title);
        assertEquals("Listening to a darkroom", playerTitle.getText().toString());

        // The notification's Next plays the next audio item: its view is marked, the first one's not, and the player screen shows it.
        shown.findViewById(R.id.notification_button_next).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        ShadowLooper.idleMainLooper();
        // itemView flips forward to photo-08's page, and audio keeps its reference, so the first
        // view can still be checked after the flip.
        AudioView next = (AudioView) itemView("photo-08");
        assertTrue(next.isActivated());
        assertFalse(audio.isActivated());
        assertEquals("The sound of a shutter", playerTitle.getText().toString());

        // Back to the first, which moves on to the next by itself when it ends.
        shown.findViewById(R.id.notification_button_previous).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        ShadowLooper.idleMainLooper();
        assertTrue(audio.isActivated());
        assertEquals("Listening to a darkroom", playerTitle.getText().toString());
        // Advancing 600 ms passes the 500 ms track length set above, so the first track ends and
        // playback moves on to photo-08 by itself.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(MediaPlayerService.isPlaying());
        assertTrue(next.isActivated());
        assertFalse(audio.isActivated());
        assertEquals("The sound of a shutter", playerTitle.getText().toString());
        // The service controller built above is torn down at the end of the test.
        service.destroy();
    }
}
