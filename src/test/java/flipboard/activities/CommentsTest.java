package flipboard.activities;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.LoginFor;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import flipboard.service.User;
import flipboard.util.NavigationHelper;
import flipboard.util.SocialHelper;
import server.FlapServer;

/**
 * An item's comments from the server; a comment and a reply are stored, listed and counted on the page; an empty one is not sent.
 * The reply-to-thread row after the comments starts a reply to the item's thread.
 */
@RunWith(RobolectricTestRunner.class)
// The app's Flap client keeps the first test's server, so the test that posts runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommentsTest {

    private static RecyclerView list(CommentsActivity comments) {
        return comments.commentsView.getCommentaryRecyclerView();
    }

    private static String row(CommentsActivity comments, int position) {
        RecyclerView list = list(comments);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    private static void post(CommentsActivity comments, String text) {
        comments.input.setText(text);
        comments.fab.performClick();
    }

    /** The item on the page that the comments were opened from. */
    private static FeedItem pageItem;

    /**
     * Ada opens her magazine (as from search or a link: she doesn't follow it), the home's state fetch
     * comes, and she opens the comments of tech-01 from the page, as the item's comment button does.
     */
    private static CommentsActivity openTech01Comments() {
        User ada = LoginFor.user("ada", "lovelace42");
        SectionActivity sectionActivity = Robolectric.buildActivity(SectionActivity.class, NavigationHelper.createSectionIntent(
                RuntimeEnvironment.getApplication(), "auth/flipboard/magazine%2F5001", "search")).setup().visible().get();
        Section section = sectionActivity.sectionFragment.sectionView.section;
        idleUntil("the section's items", () -> section.findItemById("tech-01") != null);
        LoginFor.fetchState(ada);
        pageItem = section.findItemById("tech-01");
        SocialHelper.openComments(pageItem, section, sectionActivity, "layout_button");
        return Robolectric.buildActivity(CommentsActivity.class, shadowOf(sectionActivity).getNextStartedActivity()).setup().visible().get();
    }

    @Test
    public void commentsLoadAndACommentAndAReplyAreStored() {
        FlapServer server = StandInServer.start();
        CommentsActivity comments = openTech01Comments();
        idleUntil("the item's comments", () -> list(comments).getAdapter().getItemCount() == 2);
        assertEquals("Grace Hopper: I want one.", row(comments, 0));
        assertEquals(View.VISIBLE, comments.inputContainer.getVisibility());

        // Empty input: the send button shrinks away; text brings it back.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(0f, comments.fab.getScaleX(), 0f);
        comments.input.setText("Folded mine today");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1f, comments.fab.getScaleX(), 0f);

        comments.fab.performClick();
        idleUntil("the new comment", () -> list(comments).getAdapter().getItemCount() == 3);
        assertEquals("Ada Lovelace: Folded mine today", row(comments, 1));
        assertEquals(2, pageItem.getCommentary().commentCount);
        assertEquals("", comments.input.getText().toString());

        // A tap on Grace's comment makes the next comment a reply in its thread.
        list(comments).findViewHolderForAdapterPosition(0).itemView.performClick();
        post(comments, "Me too");
        idleUntil("the reply", () -> list(comments).getAdapter().getItemCount() == 4);
        post(comments, "Plain again");
        idleUntil("the last comment", () -> list(comments).getAdapter().getItemCount() == 5);

        List<Map<String, Object>> stored = server.comments("tech-01");
        assertEquals(4, stored.size());
        assertEquals(String.valueOf(server.uid("ada")), stored.get(2).get("userid"));
        assertEquals(stored.get(0).get("id"), stored.get(2).get("parentCommentId"));
        assertNull(stored.get(3).get("parentCommentId"));
        assertEquals("Ada Lovelace: Plain again", row(comments, 3));
    }

    @Test
    public void theReplyToThreadButtonStartsAReplyToTheItemsThread() {
        StandInServer.start();
        CommentsActivity comments = openTech01Comments();
        idleUntil("the comments and the reply row", () -> list(comments).getAdapter().getItemCount() >= 2);
        row(comments, 0);
        View button = list(comments).findViewHolderForAdapterPosition(list(comments).getAdapter().getItemCount() - 1).itemView;
        assertEquals(comments.getString(R.string.reply_button), ((TextView) button.findViewById(R.id.label_view)).getText().toString());
        button.performClick();
        assertSame(comments.commentsView.item, comments.commentaryHandler.replyItem);
        assertTrue(comments.input.hasFocus());
    }
}
