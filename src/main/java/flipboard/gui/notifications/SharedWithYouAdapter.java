/*
 * Turns a list of NotificationItem rows into list views, choosing a layout from each item's type
 * code. Type 1 is a text header, type 2 is a loading row that asks the notifications section for
 * more items when drawn, type 3 is the row that opens the shared-with-you section, and any other
 * type is a full notification row. setItems replaces the list and notifies observers. getView
 * recycles rows per type and keeps the child views of notification rows in a ViewHolder stored as
 * the row's tag. Only types 0 and 3 respond to clicks.
 */
package flipboard.gui.notifications;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLTextView2;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.toolbox.ColorUtil;
import flipboard.util.ImageManager;
import flipboard.util.NavigationHelper;
import flipboard.util.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

final class SharedWithYouAdapter extends BaseAdapter {
    Context context;

    /**
     * Owned by the adapter: setItems copies entries into it rather than keeping the caller's list,
     * so later changes to that list do not reach the view until setItems runs again.
     */
    private List<NotificationItem> items = new ArrayList<>();

    @Override
    public final Object getItem(int position) {
        return getEntry(position);
    }

    public SharedWithYouAdapter(Context context) {
        this.context = context;
    }

    public final void setItems(List<NotificationItem> value) {
        // Clearing and refilling the same list instance and then notifying lets the attached
        // ListView recount and redraw; value must be non-null or addAll throws.
        items.clear();
        items.addAll(value);
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    public final NotificationItem getEntry(int location) {
        return items.get(location);
    }

    @Override
    public final long getItemId(int position) {
        // Positions double as ids, so an id names a row only until the next setItems call.
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        NotificationItem item = getEntry(position);
        // The item's type code is returned as is, so it must lie in 0 to 3 to fit the count
        // declared below; ListView only hands a recycled view to rows of the same type.
        return item.type;
    }

    @Override
    public final int getViewTypeCount() {
        return 4;
    }

    @Override
    public final boolean isEnabled(int position) {
        int viewType = getItemViewType(position);
        // Header (1) and loading (2) rows are not clickable; only notification rows (0) and the
        // shared-with-you row (3) are.
        return viewType == 0 || viewType == 3;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        final NotificationItem notification = getEntry(position);

        if (notification.type == 1) {
            // The cast relies on recycling by type: any convertView passed here was made for
            // another type 1 row.
            FLTextView header = (FLTextView) convertView;
            if (convertView == null) {
                header = (FLTextView) LayoutInflater.from(context).inflate(R.layout.content_drawer_row_header, parent, false);
            }
            header.setText(notification.title);
            convertView = header;
        } else if (notification.type == 2) {
            Section notifications = FlipboardManager.instance.getUser().getNotificationsSection();
            // Drawing the loading row drives paging: when it is drawn and the section reports that
            // more can load, the next page is requested; the row itself shows no data.
            if (notifications.canLoadMore()) {
                SectionUpdater.loadMore(notifications);
            }

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_loading, parent, false);
            }
        } else if (notification.type == 3) {
            // Row that opens the full shared-with-you section
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.notifications_shared_with_you_row, parent, false);
            }
        } else {
            final FeedItem item = notification.item;
            ViewHolder holder;
            if (convertView != null) {
                // A recycled notification row already carries its ViewHolder, so the child lookups
                // below run once per inflated row, not once per bind.
                holder = (ViewHolder) convertView.getTag();
                holder.media.clear();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_notification, parent, false);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.listview_author_avatar);
                holder.text = (FLTextView2) convertView.findViewById(R.id.notification_text);
                holder.date = (FLTextView2) convertView.findViewById(R.id.date_text);
                holder.media = (FLMediaView) convertView.findViewById(R.id.listview_item_image);
                holder.replyContainer = (LinearLayout) convertView.findViewById(R.id.reply_container);
                holder.replyText = (FLTextView) convertView.findViewById(R.id.reply_text);
                holder.replyImage = (ImageView) convertView.findViewById(R.id.reply_image);
                convertView.setTag(holder);
            }

            // The reply action is only shown for comments
            if (item.getNotificationType().equals("comment")) {
                holder.replyContainer.setVisibility(View.VISIBLE);
                // The reply label comes from inserting the author's display name into the
                // localized format string, and the reply icon is tinted with the link colour.
                String replyString = String.format(context.getResources().getString(R.string.reply_to_user_button_title), item.getAuthorDisplayName());
                holder.replyText.setText(replyString);
                ColorUtil.tint(holder.replyImage.getDrawable(), android.support.v4.content.ContextCompat.getColor(context, R.color.link_blue));
            } else {
                holder.replyContainer.setVisibility(View.GONE);
            }

            ImageManager.with(context).asAvatar().placeholder(R.drawable.avatar_default).image(item.getAuthorImage()).loadInto(holder.avatar);
            holder.text.setText(item.getText());

            // Open social for reply button
            holder.replyContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The listener is replaced on every bind so it captures the current item; it
                    // opens the first referred-by item's social card against the notifications
                    // section, passing the author's name.
                    NavigationHelper.openSocialCard((Activity) context, FlipboardManager.instance.getUser().getNotificationsSection(), item.getReferredByItems().get(0), "notification_list", true, true, item.getAuthorDisplayName());
                }
            });

            // The creation time is multiplied by 1000L to give milliseconds; the long literal
            // keeps the product in long arithmetic so large values do not overflow int.
            holder.date.setText(TimeFormatter.formatElapsed(context, item.getDateCreated() * 1000L, false));

            String url = null;

            // The media view stays visible only when the first referred-by item has an image URL;
            // with no referred-by items, or a null URL, url stays null and the view is hidden
            // below.
            if (item.getReferredByItems() != null && !item.getReferredByItems().isEmpty()) {
                holder.media.setVisibility(View.VISIBLE);
                url = item.getReferredByItems().get(0).getImageUrl();
            }

            if (url != null) {
                holder.media.setVisibility(View.VISIBLE);
                ImageManager.with(context).load(url).into(holder.media);
            } else {
                holder.media.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Caches the child views of one notification row; filled when the row is inflated and read
     * back from the row's tag on reuse.
     */
    final static class ViewHolder {
        ImageView avatar;
        FLTextView2 text;
        FLTextView2 date;
        FLMediaView media;
        LinearLayout replyContainer;
        ImageView replyImage;
        FLTextView replyText;
    }
}
