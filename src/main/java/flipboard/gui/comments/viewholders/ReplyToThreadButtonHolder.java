/*
 * A comment-thread row that works as a reply button. The constructor binds the views and loads the
 * avatar of the account stored under "flipboard", or a default avatar when there is none. bind()
 * then sets the label, installs the click handler and shows or hides a tweet badge. A click makes
 * the item the CommentaryHandler's reply target, focuses the handler's shared edit text and asks
 * the input method to show the keyboard, so the handler's editText must be set before any click.
 */
package flipboard.gui.comments.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.comments.CommentaryHandler;
import flipboard.gui.section.AttributionBadgeView;
import flipboard.gui.section.AvatarLoader;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.StringUtil;

public class ReplyToThreadButtonHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.badge_view)
    AttributionBadgeView badgeView;

    @BindDimen(R.dimen.avatar_size)
    int avatarSize;
    @BindView(R.id.avatar_view)
    FLMediaView avatarView;
    @BindView(R.id.label_view)
    FLTextView labelView;

    public ReplyToThreadButtonHolder(Context c, View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        // The avatar is loaded only once, here. bind() never reloads it, so a recycled holder
        // keeps the avatar of the account present when it was created.
        Account account = FlipboardManager.instance.getUser().getAccount("flipboard");
        if (account != null) {
            AvatarLoader.loadAvatar(c, account.userService.getScreenname(), account.getIcon(), avatarView, avatarSize, 0);
        } else {
            AvatarLoader.loadAvatar(c, null, null, avatarView, avatarSize, 0);
        }
    }

    public final void bind(final FeedItem item, final CommentaryHandler handler, int replyType, boolean isReply) {
        // A replyType of 0 labels the button for the item as a whole. Any other value labels it as
        // a reply, naming the author when it can.
        if (replyType == 0) {
            String service = item.socialServiceName();
            if (service != null && service.equals("twitter")) {
                // Only "twitter" reaches this line, so the capitalised name passed to the format
                // string is always "Twitter": "T" from substring(0, 1) plus "witter" from
                // substring(1).
                labelView.setText(StringUtil.format(itemView.getContext().getString(R.string.reply_on_service_title), service.substring(0, 1).toUpperCase() + service.substring(1).toLowerCase()));
            } else {
                labelView.setText(R.string.write_a_caption_placeholder);
            }
        } else {
            // The author's name is used only for a top-level reply with a non-empty display name.
            // Nested replies, or items with no name, get the generic reply label.
            if (!isReply && item != null && !TextUtils.isEmpty(item.getAuthorDisplayName())) {
                String replyUser = itemView.getContext().getString(R.string.reply_to_user_button_title);
                labelView.setText(StringUtil.format(replyUser, item.getAuthorDisplayName()));
            } else {
                labelView.setText(R.string.reply_button);
            }
        }

        // Each bind replaces the previous listener, so a recycled row always replies to the item
        // it currently shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.setReplyItem(item);
                FLMentionEditText editText = handler.editText;
                editText.requestFocus();
                InputMethodManager keyboard = (InputMethodManager) itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // The badge checks getService(), while the label above checks socialServiceName(). It is
        // set back to GONE for every other service, so a recycled row never keeps a stale tweet
        // badge.
        if ("twitter".equals(item.getService())) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setAttribution(AttributionBadgeView.BadgeType.TWEET);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }
}
