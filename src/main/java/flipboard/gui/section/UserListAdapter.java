package flipboard.gui.section;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.ViewUtil;
import flipboard.util.ImageManager;
import flipboard.util.NavigationHelper;

/**
 * An adapter to load a list of users into the following list / follower list fragment.
 */
final class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // TYPES
    /**
     * Creates a {@see View} that represents an item in the new user list created by this adapter.
     */
    class UserRowViewHolder extends RecyclerView.ViewHolder {

        // FIELDS
        /**
         * The profile picture of the user in the row.
         */
        @BindView(R.id.image) ImageView image;
        /**
         * The name of the user in this row.
         */
        @BindView(R.id.title) UsernameTextView title;
        /**
         * The user's profile description (bio).
         */
        @BindView(R.id.description) TextView description;
        /**
         * The button to follow the user.
         */
        @BindView(R.id.follow_button) FollowButton followButton;
        @BindView(R.id.button_container) ViewGroup buttonContainer;
        /**
         * The link shown in this row.
         */
        FeedSectionLink link;

        // INTERFACE
        /**
         * Creates a view that represents an item in the user list.
         *
         * @param view The view to use as the row item.
         */
        public UserRowViewHolder(View view) {
            super(view);

            // The @BindView fields below are first read after this call, so it must stay ahead of
            // any use of them.
            ButterKnife.bind(this, view);
            followButton.setInverted(false);

            // The listener reads link when clicked, so a reused holder opens whatever link was
            // bound last. Before the first bind, link is null and a click does nothing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the follower count row is not clickable
                    if (link != null && !"magazineFollowerCount".equals(link.subhead)) {
                        // serviceId is the value the fragment passed to the constructor, which is
                        // its sectionId (for example find_friends_twitter), not the fragment's
                        // serviceId.
                        NavigationHelper.openSectionLink((Context) view.getContext(), link, serviceId);
                    }
                }
            });
        }
    }

    /**
     * Creates a view for the label showing the number of followers a user has.
     */
    class FollowerCountViewHolder extends RecyclerView.ViewHolder {

        // FIELDS
        @BindView(R.id.header_label) public FLTextView headerLabel;

        // INTERFACE
        /**
         * Create {@see View} for the follower count.
         */
        public FollowerCountViewHolder(View view) {
            super(view);

            ButterKnife.bind(this, view);
        }
    }

    /** A view to show a loading indicator. */
    final class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View view) {
            super(view);
        }
    }

    // FIELDS
    /**
     * The fragment that holds the items of the list.
     */
    private UserListFragment fragment;
    /**
     * Holds the id given to the constructor. It is passed to the follow button and to navigation
     * as the origin.
     */
    String serviceId;

    // INTERFACE
    /**
     * Creates a new adapter to populate a new list.
     *
     * @param fragment The fragment whose items populate the list.
     * @param id The sectionId for the activity
     */
    public UserListAdapter(UserListFragment fragment, String id) {
        this.fragment = fragment;
        this.serviceId = id;
    }


    /** Return the view for a new position in the list. May be the loading indicator. */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cases below must use the same 0, 1 and 2 codes that a(int) returns. Any other code
        // yields null here.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                viewHolder = new UserRowViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.user_row, parent, false));
                break;
            case 1:
                viewHolder = new LoadingViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.content_drawer_row_loading, parent, false));
                break;
            case 2:
                viewHolder = new FollowerCountViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.user_row_follower_count, parent, false));
                break;
        }
        return viewHolder;
    }

    /** Return the view type for a position in the list. */
    @Override
    public final int getItemViewType(int position) {
        // Positions at or past items.size() can only be the trailing loading row. b() adds that
        // row only while hasMore is true.
        if (position < fragment.items.size()) {
            // a user row or the follower count row
            String subHead = getItem(position).subhead;
            if ("magazineFollowerCount".equals(subHead)) {
                return 2;
            }
            return 0;
        }
        // the loading view
        return 1;
    }

    /** Populates the views in the list. */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cases use the same 0, 1 and 2 codes as a(int) above. Code 1, the loading row, has
        // nothing to fill in.
        switch (viewHolder.getItemViewType()) {
            case 0: {
                // Code 0 is only given to positions inside items, so this is never the null that
                // getItem returns past the end.
                FeedSectionLink link = getItem(position);

                UserRowViewHolder holder = (UserRowViewHolder) viewHolder;
                holder.link = link;
                holder.title.setText(link.title);
                holder.title.setVerifiedType(link.verifiedType);
                ViewUtil.setText(holder.description, link.description);

                ImageManager.with(holder.image.getContext()).asAvatar().placeholder(R.drawable.avatar_default).image(link.image).into(holder.image);
                // The button takes its state from the current user's own section for this link,
                // not from the link itself.
                holder.followButton.setSection(FlipboardManager.instance.getUser().getSectionForLink(link));
                holder.followButton.setFrom(serviceId);

                break;
            }
            case 1: {
                break;
            }
            case 2: {
                String counterTitle;
                // There are four texts: the viewer's own list or someone else's, each singular or
                // plural. Only a count of exactly 1 is singular, so a count of 0 takes the plural
                // format.
                if (fragment.userId.equals(FlipboardManager.instance.getUser().uid)) {
                    if (fragment.followerCount == 1) {
                        counterTitle = AppInfo.INSTANCE.getApplication().getString(R.string.follower_list_magazine_my_followers_singular);
                    } else {
                        counterTitle = StringUtil.format(
                                AppInfo.INSTANCE.getApplication().getString(R.string.follower_list_magazine_my_followers_plural_format),
                                fragment.followerCount
                        );
                    }
                } else {
                    if (fragment.followerCount == 1) {
                        counterTitle = StringUtil.format(AppInfo.INSTANCE.getApplication().getString(
                                R.string.follower_list_magazine_other_followers_singular_format),
                                fragment.userFullName
                        );
                    } else {
                        counterTitle = StringUtil.format(AppInfo.INSTANCE.getApplication().getString(
                                R.string.follower_list_magazine_other_followers_plural_format),
                                fragment.followerCount,
                                fragment.userFullName
                        );
                    }
                }

                ((FollowerCountViewHolder) viewHolder).headerLabel.setText(counterTitle);
                break;
            }
        }
    }

    @Override
    public final int getItemCount() {
        // Counts one extra row for the loading indicator while more pages may come. For example,
        // 20 items with hasMore gives 21.
        int size = fragment.items.size();
        if (fragment.hasMore) {
            return size + 1;
        }
        return size;
    }

    @Override
    public final long getItemId(int position) {
        // Returns the position itself. The value for a row therefore shifts when the fragment
        // inserts a row at index 0.
        return position;
    }

    private FeedSectionLink getItem(int pos) {
        // Past the end of items there is only the loading row, which has no link.
        if (pos < fragment.items.size()) {
            return fragment.items.get(pos);
        }
        return null;
    }
}
