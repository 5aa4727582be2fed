/*
 * Builds a user straight from the server's uid and loads a topic section's first page. It then
 * marks the first three items read and fetches commentary for the first item twice, with a comment
 * added on the server in between. Each step waits on state that the app changes: the unread queue
 * and the marking flag, and then the item's commentary and its count.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import server.FlapServer;

/** Mark read sends the shown items once; commentary merges new comments into the items. */
@RunWith(RobolectricTestRunner.class)
public class MarkReadCommentaryTest {

    @Test
    public void markReadSendsItemsOnceAndCommentaryMergesNewComments() {
        FlapServer server = StandInServer.start();
        FlipboardManager fm = FlipboardManager.instance;
        long uid = server.uid("ada");
        // Switches to the server's user by uid, with no login.
        fm.switchUser(new User(String.valueOf(uid)));
        Section section = new Section("flipboard/topic%2Ftechnology", "topic", "Technology", "flipboard", null, false);
        SectionLoads.refresh(section, -1);
        List<String> shown = section.items.stream().limit(3).map(FeedItem::getId).collect(Collectors.toList());

        fm.markRead(section, section.items.subList(0, 3));
        // Waits until the unread queue is empty and no marking is in progress, so the request has
        // finished.
        StandInServer.idleUntil("the read marks", () -> FlipboardManager.getUnreadItems().isEmpty() && !FlipboardManager.getMarkingAsRead().get());
        // The server stores the read ids under the section's remote id, in the order they were
        // shown.
        assertEquals(shown, server.readMarks(uid).get(section.getRemoteId()));
        // Exactly one POST shows that the three items went in one request.
        assertEquals(1, StandInServer.count(server, "POST /v1/social/read/" + uid + " -> 200"));

        FeedItem first = section.items.get(0);
        ArrayList<FeedItem> items = new ArrayList<>(section.items.subList(0, 1));
        HashMap<String, FeedItem> byId = new HashMap<>();
        // Keyed by the item's activity id, not its item id.
        byId.put(first.getItemActivityId(), first);
        fm.fetchCommentary(fm.getUser(), items, new CommentaryCallback(byId, items));
        StandInServer.idleUntil("the commentary", () -> first.getCommentary().commentary != null);
        // The count is taken before the new comment, so the next wait can look for one more.
        int before = first.getCommentary().commentCount;

        server.addComment(first.getId(), String.valueOf(server.uid("grace")), "Same here.");
        fm.fetchCommentary(fm.getUser(), items, new CommentaryCallback(byId, items));
        // The second fetch merges the new comment, so a count of 2 becomes 3.
        StandInServer.idleUntil("the new comment", () -> first.getCommentary().commentCount == before + 1);
        List<String> texts = first.getCommentary().commentary.stream().map(c -> c.text).collect(Collectors.toList());
        assertTrue(texts.toString(), texts.contains("Same here."));
    }
}
