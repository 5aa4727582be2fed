package flipboard.gui.section.item;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Predicate;

import flipboard.activities.SectionActivity;
import flipboard.app.flipping.FlippingContainer;
import flipboard.gui.section.SectionGroup;
import flipboard.gui.section.SectionPage;
import flipboard.gui.section.SectionView;
import flipboard.service.FlipboardManager;
import flipboard.service.StandInServer;
import flipboard.service.User;
import flipboard.util.NavigationHelper;
import server.FlapServer;

/** A section page shows a status, an activity and an ad in their own views; the ad's button records its click. */
@RunWith(RobolectricTestRunner.class)
public class PostItemViewsTest {

    /** Flips through the pages until one shows an item view that matches; null when none does. */
    private static SectionItem itemView(SectionView view, Predicate<SectionItem> wanted) {
        // Each page index is visited in turn with animation off, and the main looper is run after
        // the flip so the new page is built before it is read.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            view.getFlipView().setCurrentItem(i, false);
            ShadowLooper.idleMainLooper();
            // Only SectionPage pages hold item view holders, so any other kind of page is passed
            // over.
            if (!(((FlippingContainer) view.getFlipView().getCurrentView()).getPage() instanceof SectionPage)) {
                continue;
            }
            SectionPage page = (SectionPage) ((FlippingContainer) view.getFlipView().getCurrentView()).getPage();
            for (SectionItem holder : page.getItemViewHolders()) {
                if (wanted.test(holder)) {
                    return holder;
                }
            }
        }
        // Returning null lets a caller poll: the ad lookup below repeats the whole search until a
        // match turns up.
        return null;
    }

    private static SectionItem itemView(SectionView view, String id) {
        // Holders without an item never match, so the id comparison is never made against a null
        // item.
        return itemView(view, holder -> holder.getItem() != null && id.equals(holder.getItem().getId()));
    }

    @Test
    public void aStatusAnActivityAndAnAdShowInTheirViews() {
        FlapServer server = StandInServer.start();
        FlipboardManager.instance.switchUser(new User(String.valueOf(server.uid("ada"))));
        // The preference is written with commit(), so it is in place before the activity is built
        // below.
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        SectionActivity activity = Robolectric.buildActivity(SectionActivity.class,
                NavigationHelper.createSectionIntent(RuntimeEnvironment.getApplication(), "flipboard/feed%2Fcommunity", "test")).setup().visible().get();
        SectionView view = activity.sectionFragment.sectionView;
        // Waits until the section has stopped updating and at least two regular pages exist, so
        // the lookups below have pages to search.
        idleUntil("the section's pages", () -> !view.section.updating.get() && view.getAdapter().getGroups().stream()
                .filter(group -> group.pageType == SectionGroup.PageType.REGULAR).count() >= 2);

        StatusItemView status = (StatusItemView) itemView(view, "comm-01");
        assertEquals("The street garden opens on Saturday. Bring gloves!", status.statusText.getText().toString());

        // The activity shows who commented and what above the item the comment is about.
        ActivityItemView comment = (ActivityItemView) itemView(view, "comm-02");
        assertEquals("Grace Hopper", comment.titleTextView.getText().toString());
        assertEquals("Worth reading before you plant.", comment.commentTextView.getText().toString());
        assertEquals("comm-02-post", comment.childView.getItem().getId());

        // The section's ad, from the server's ad query, gets a page of its own after the page flipped to.
        SectionItem[] ad = new SectionItem[1];
        // The one-element array carries the match out of the lambda, and the full flip-through is
        // repeated on each poll until an AdItemView appears.
        idleUntil("the ad's page", () -> (ad[0] = itemView(view, holder -> holder instanceof AdItemView)) != null);
        Button button = (Button) ((AdItemView) ad[0]).buttonGroup.getChildAt(0);
        assertEquals("Visit the garden shop", button.getText().toString());
        button.performClick();
        // Both click values must be present: distinct() collapses repeats, so duplicate events
        // never push the count past two, and a single value alone gives one.
        idleUntil("the button's click and the ad's click tracking at the server", () -> server.adEvents().stream()
                .filter(event -> "click".equals(event.get("event_kind"))).map(event -> event.get("click_value"))
                .filter(value -> "community-ad-button".equals(value) || "community-ad-3p".equals(value)).distinct().count() == 2);
        // The click also started an activity, which Robolectric records instead of launching.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
