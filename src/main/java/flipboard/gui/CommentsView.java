/*
 * Lays out an item's preview above a list of its comments and keeps that list up to date.
 * loadComments shows the comments already on the item, then may fetch them from the server. When
 * the item's commentary changes, onCommentaryChanged shows them again on the view's thread. Each
 * time, show rebuilds the adapter's list, which adds one reply row after the comments. Tapping a
 * comment hands it to the shared CommentaryHandler as the comment being replied to.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.comments.CommentaryHandler;
import flipboard.gui.comments.viewholders.ReplyToThreadButtonHolder;
import flipboard.model.Commentary;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlapRequests;
import flipboard.service.Section;
import flipboard.util.Log2;

/**
 * An item's comments: the item's preview on top, then its comments, loaded from the server and
 * shown again whenever the item's commentary changes. Tapping a comment makes the input reply in
 * that comment's thread; the row after the comments starts a reply to the item's thread.
 */
public class CommentsView extends LinearLayout implements FeedItem.CommentaryChangedObserver {
    /**
     * Static, so every CommentsView shares one cache; it stays null until setCommentCache stores
     * one.
     */
    private static CommentCache commentCache;

    public Section section;
    public FeedItem item;
    public CommentaryHandler commentaryHandler;
    public ConfigService configService;

    private final SocialItemPreview preview;
    private final RecyclerView commentaryRecyclerView;
    private final CommentsAdapter adapter = new CommentsAdapter();
    /**
     * The fromUser of the last loadComments call, kept so that a commentary change shows the list
     * in the same order.
     */
    private String shownFromUser;

    /** A comment being written when the screen closed, offered again when the same item's comments open. */
    public static final class CommentCache {
        public final FeedItem item;
        public final String text;
        public final FeedItem replyTarget;

        public CommentCache(FeedItem item, String text, FeedItem replyTarget) {
            this.item = item;
            this.text = text;
            this.replyTarget = replyTarget;
        }
    }

    public static CommentCache getCommentCache() {
        return commentCache;
    }

    public static void setCommentCache(CommentCache cache) {
        commentCache = cache;
    }

    public CommentsView(Context context) {
        this(context, null);
    }

    public CommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        preview = new SocialItemPreview(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        commentaryRecyclerView = new RecyclerView(context);
        commentaryRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        commentaryRecyclerView.setAdapter(adapter);
        // A height of 0 with weight 1 gives the list all the height left below the preview.
        addView(commentaryRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public SocialItemPreview getPreview() {
        return preview;
    }

    public RecyclerView getCommentaryRecyclerView() {
        return commentaryRecyclerView;
    }

    public void setPreviewClickListener(View.OnClickListener listener) {
        preview.setOnClickListener(listener);
    }

    /**
     * Shows the item's comments as known, then asks the server for them (always when refresh is
     * set, else only when none are known). fromUser names the user whose comment the screen was
     * opened for; their comments are listed first.
     */
    public void loadComments(boolean refresh, final String fromUser) {
        // Without an item, nothing is shown and nothing is fetched.
        if (item == null) {
            return;
        }
        shownFromUser = fromUser;
        show(item, fromUser);
        // When the item has no comments, every call fetches again, even without refresh.
        if (refresh || item.getCommentary().commentary == null || item.getCommentary().commentary.isEmpty()) {
            FlapRequests.fetchCommentary(item).subscribe(new rx.functions.Action1<List<CommentaryResult.Item>>() {
                @Override
                public void call(List<CommentaryResult.Item> result) {
                    // The result list is ignored: show reads the commentary from the item field as
                    // it is when the result arrives.
                    show(item, fromUser);
                }
            }, new rx.functions.Action1<Throwable>() {
                @Override
                public void call(Throwable e) {
                    Log2.main.warning("comments not loaded: %s", e);
                }
            });
        }
    }

    @Override
    public void onCommentaryChanged(final FeedItem feedItem) {
        post(new Runnable() {
            @Override
            public void run() {
                // The item that changed is shown, not necessarily the item field.
                show(feedItem, shownFromUser);
            }
        });
    }

    private void show(FeedItem feedItem, String fromUser) {
        List<Commentary> all = feedItem.getCommentary().commentary;
        List<Commentary> comments = new ArrayList<>();
        if (all != null) {
            for (Commentary commentary : all) {
                // Comments without text are left out.
                if (commentary.text != null) {
                    if (fromUser != null && fromUser.equals(commentary.userid)) {
                        // Inserting at the front reverses the order of that user's comments: [A by
                        // u, X, B by u] with fromUser u gives [B, A, X].
                        comments.add(0, commentary);
                    } else {
                        comments.add(commentary);
                    }
                }
            }
        }
        // The list is replaced, not changed in place, and notifyDataSetChanged rebinds every row,
        // the reply row included.
        adapter.comments = comments;
        adapter.notifyDataSetChanged();
    }

    private final class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        static final int TYPE_COMMENT = 0;
        static final int TYPE_REPLY_TO_THREAD = 1;
        List<Commentary> comments = new ArrayList<>();

        @Override
        public int getItemViewType(int position) {
            // With 3 comments, positions 0 to 2 are comments and position 3 is the reply row.
            return position < comments.size() ? TYPE_COMMENT : TYPE_REPLY_TO_THREAD;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_REPLY_TO_THREAD) {
                return new ReplyToThreadButtonHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.reply_to_thread_button, parent, false));
            }
            return new CommentHolder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ReplyToThreadButtonHolder) {
                ((ReplyToThreadButtonHolder) viewHolder).bind(item, commentaryHandler, 1, false);
                return;
            }
            CommentHolder holder = (CommentHolder) viewHolder;
            final Commentary comment = comments.get(position);
            // The display name is preferred over the user id; with neither, only the text shows,
            // with no "name: " prefix.
            String author = comment.authorDisplayName != null ? comment.authorDisplayName : comment.userid;
            holder.text.setText(author == null ? comment.text : author + ": " + comment.text);
            holder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a handler, a tap does nothing.
                    if (commentaryHandler != null) {
                        commentaryHandler.setReplyComment(comment);
                        commentaryHandler.editText.requestFocus();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The reply row needs the input it starts a reply in.
            return comments.size() + (item != null && commentaryHandler != null ? 1 : 0);
        }
    }

    static final class CommentHolder extends RecyclerView.ViewHolder {
        final TextView text;

        CommentHolder(TextView text) {
            super(text);
            this.text = text;
            // 8 dp turned into pixels, for example 16 px at density 2.
            int padding = (int) (text.getResources().getDisplayMetrics().density * 8);
            text.setPadding(padding, padding, padding, padding);
        }
    }
}
