/*
 * Lists a magazine's owner and contributors under two header rows, and lets the owner remove
 * contributors with an undo. onCreate finds the section and checks ownership. onCreateView fills
 * the adapter at once, or after a feed refresh when contributors are not loaded yet. A removal
 * happens in two stages. A long press asks for confirmation, and confirming drops the row and
 * holds the contributor in pendingRemoval. The server call is made by removePendingContributor
 * only when the undo snackbar is dismissed or the fragment pauses. Undo clears pendingRemoval
 * first, so nothing is sent.
 */
package flipboard.activities;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListenerAdapter;

import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView2;
import flipboard.gui.FollowButton;
import flipboard.gui.ToastUtil;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import callback.ResultCallback;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.toolbox.DataObservable;
import flipboard.toolbox.StringUtil;
import flipboard.util.ImageManager;
import flipboard.util.NavigationHelper;
import flipboard.util.ShareHelper;

import java.util.ArrayList;
import java.util.List;

public class MagazineContributorsFragment extends FlipboardFragment {
    @BindView(R.id.toolbar)
    FLToolbar toolbar;

    @BindView(R.id.contributors_list_view)
    ListView contributorsListView;

    /**
     * Built in onCreateView; the options menu reads its row count to decide whether search is
     * offered.
     */
    ContributorsAdapter adapter;
    Section section;
    /**
     * Contributor already gone from the rows but not yet removed on the server; null when nothing
     * is held. At most one removal is held at a time.
     */
    Commentary pendingRemoval;
    /**
     * Whether the current user owns the magazine. It gates the invite menu item and long-press
     * removal, and is recomputed after a refresh.
     */
    boolean canEdit;

    public static MagazineContributorsFragment newInstance(String sectionId) {
        MagazineContributorsFragment contributorsFragment = new MagazineContributorsFragment();
        Bundle args = new Bundle();
        // The key must match the one read back in onCreate(Bundle).
        args.putString("extra_section_id", sectionId);
        contributorsFragment.setArguments(args);
        return contributorsFragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The key written by newInstance; a fragment created without those arguments has no
        // section id here.
        String sectionId = getArguments().getString("extra_section_id");
        section = FlipboardManager.instance.getUser().findOrCreateSection(sectionId, "magazine", null, null, null);
        canEdit = section.isOwnedBy(FlipboardManager.instance.getUser());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.magazine_contributors, container, false);
        ButterKnife.bind(this, view);

        toolbar.setTitle(R.string.manage_people_title);

        adapter = new ContributorsAdapter();
        // Null contributors means the magazine's feed has not been loaded, so the list waits for
        // the refresh below.
        if (section.contributors != null) {
            adapter.populate(section);
        } else {
            // A magazine whose feed was never fetched (one just made): its owner and contributors come with the feed.
            section.addObserver(new DataObservable<Section, Section.SectionMessageType, Object>() {
                @Override
                public void onChanged(final Section source, Section.SectionMessageType message, Object data) {
                    // Only the end of an update matters; the observer unregisters itself so it
                    // runs once per screen.
                    if (message == Section.SectionMessageType.END_UPDATE) {
                        source.removeObserver(this);
                        // A refresh that still brought no contributors leaves the adapter empty
                        // with zero rows.
                        if (source.contributors == null) {
                            return;
                        }
                        // Adapter and menu changes are posted to the main thread, where views may
                        // be changed.
                        FlipboardManager.runOnMainThread(new Runnable() {
                            public void run() {
                                FlipboardActivity activity = getFlipboardActivity();
                                // A null activity means the fragment is no longer attached by the
                                // time the refresh ends, so there is nothing to update.
                                if (activity == null) {
                                    return;
                                }
                                canEdit = source.isOwnedBy(FlipboardManager.instance.getUser());
                                adapter.populate(source);
                                adapter.notifyDataSetChanged();
                                // Rebuilds the menu so the invite item and search follow the new
                                // canEdit value and row count.
                                activity.invalidateOptionsMenu();
                            }
                        });
                    }
                }
            });
            // The observer is registered before this call, so the END_UPDATE this refresh produces
            // cannot be missed.
            SectionUpdater.refreshSection(section, false);
        }
        contributorsListView.setAdapter(adapter);

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The toolbar field was bound in onCreateView, which runs before this callback.
        getFlipboardActivity().setSupportActionBar(toolbar);
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Leaving the screen commits a held removal, even while its undo snackbar is still
        // showing.
        removePendingContributor();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contributors, menu);

        if (!canEdit) {
            menu.removeItem(R.id.menu_invite_contributors);
        }

        // Counts the shown rows, including both headers and the owner row. For example, 7
        // contributors give 10 rows and enable search. Before the adapter is filled the count is
        // 0, and the menu is rebuilt later at the invalidateOptionsMenu call.
        if (adapter.getCount() < 10) {
            menu.removeItem(R.id.menu_search);
        } else {
            final MenuItem searchItem = menu.findItem(R.id.menu_search);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public final boolean onQueryTextChange(String newText) {
                    // Each keystroke starts a new filter; empty text restores every row.
                    adapter.getFilter().filter(newText);
                    return true;
                }

                @Override
                public final boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView itself.
                    return false;
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public final void onFocusChange(View v, boolean hasFocus) {
                    // When the search field loses focus, it collapses and its text is cleared so
                    // it reopens empty.
                    if (!hasFocus) {
                        MenuItemCompat.collapseActionView(searchItem);
                        searchView.setQuery("", false);
                    }
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_invite_contributors:
                ShareHelper.fetchContributors(getFlipboardActivity(), section, "magazine_contributors");
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds two lists. contributors is the full set of rows, and visibleContributors is what the
     * ListView shows after any filter. Both must change together when a row is removed.
     */
    final class ContributorsAdapter extends BaseAdapter implements Filterable {
        final List<Commentary> contributors = new ArrayList<>();
        final List<Commentary> visibleContributors = new ArrayList<>();

        /**
         * Rebuilds both lists from the section in the order: owner header, owner, contributors
         * header, contributors. For example, 3 contributors give 6 rows. section.contributors must
         * be non-null because its size is read.
         */
        public final void populate(Section section) {
            List<Commentary> contributions = section.contributors;

            visibleContributors.clear();
            contributors.clear();

            Commentary ownerHeading = new Commentary();
            ownerHeading.type = "header";
            ownerHeading.authorDisplayName = AppInfo.instance.getApplication().getString(R.string.manage_people_magazine_owner);
            contributors.add(ownerHeading);

            Commentary owner = new Commentary();
            owner.type = "owner";
            owner.authorDisplayName = section.getAuthorName();
            FeedItem coverItem = section.coverItem;
            // Without a cover item the owner row carries only the author name, with no image or
            // username.
            if (coverItem != null) {
                owner.authorImage = coverItem.getPrimaryItem().getAuthorImage();
                owner.authorUsername = coverItem.getPrimaryItem().getAuthorUsername();
            }
            contributors.add(owner);

            Commentary contributorsHeading = new Commentary();
            contributorsHeading.type = "header";
            int numContributors = contributions.size();
            // Exactly 1 uses the singular text; any other count, 0 included, is formatted into the
            // plural text.
            if (numContributors == 1) {
                contributorsHeading.authorDisplayName = AppInfo.instance.getApplication().getString(R.string.manage_people_magazine_member_singular_format);
            } else {
                contributorsHeading.authorDisplayName = StringUtil.format(AppInfo.instance.getApplication().getString(R.string.manage_people_magazine_members_plural_format), numContributors);
            }
            contributors.add(contributorsHeading);
            contributors.addAll(contributions);
            // Both lists are reset, so any search filter in effect is dropped.
            visibleContributors.addAll(contributors);
        }

        @Override
        public final int getCount() {
            return visibleContributors.size();
        }

        private Commentary getCommentary(int position) {
            return visibleContributors.get(position);
        }

        @Override
        public final Object getItem(int position) {
            return getCommentary(position);
        }

        @Override
        public final long getItemId(int position) {
            // Ids are positions, so the same contributor gets a new id after filtering or removal.
            return position;
        }

        @Override
        public final int getViewTypeCount() {
            // Type 0 is a person row and type 1 a header, matching getItemViewType. This lets a
            // recycled view always carry the holder class its type expects.
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            return "header".equals(getCommentary(position).type) ? 1 : 0;
        }

        @Override
        public final boolean isEnabled(int position) {
            // Header rows cannot be clicked or long-pressed.
            return !"header".equals(getCommentary(position).type);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ContributorRow contributorRow;
            HeaderRow headerRow;
            Commentary item = getCommentary(position);
            if (getItemViewType(position) == 0) {
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.content_drawer_row_default, null);
                    contributorRow = new ContributorRow(convertView);
                    convertView.setTag(contributorRow);
                } else {
                    // The tag cast holds because the ListView only passes back a view of the same
                    // view type.
                    contributorRow = (ContributorRow) convertView.getTag();
                }
                // The row holder is reused, so it keeps the item it now shows for its click
                // handlers.
                contributorRow.commentary = item;
                contributorRow.fullNameTextView.setText(item.authorDisplayName);
                contributorRow.usernameTextView.setText(item.authorUsername);
                contributorRow.avatarIconView.clear();
                ImageManager.with(getFragment().getContext()).asAvatar().placeholder(R.drawable.avatar_default).image(item.authorImage).into(contributorRow.avatarIconView);

                // The follow button shows only for rows with at least one section link, and
                // follows the first link.
                if (item.sectionLinks != null && !item.sectionLinks.isEmpty()) {
                    contributorRow.followButton.setSection(FlipboardManager.instance.getUser().getSectionForLink(item.sectionLinks.get(0)));
                    contributorRow.followButton.setVisibility(View.VISIBLE);
                } else {
                    contributorRow.followButton.setVisibility(View.GONE);
                }
            } else {
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.content_drawer_row_header, null);
                    headerRow = new HeaderRow(convertView);
                    convertView.setTag(headerRow);
                } else {
                    headerRow = (HeaderRow) convertView.getTag();
                }
                headerRow.headerTextView.setText(item.authorDisplayName);
            }
            return convertView;
        }

        @Override
        public final Filter getFilter() {
            // Copies the full row list when the filter is created. Android's Filter runs
            // performFiltering on a worker thread, so it reads this copy instead of the live list.
            // A new filter is made for each keystroke, so the copy is current.
            final List<Commentary> snapshot = new ArrayList<>(contributors);
            return new Filter() {
                @Override
                protected final FilterResults performFiltering(CharSequence constraint) {
                    List<Commentary> filteredList;
                    // Matching is a case-insensitive substring test on the display name, applied
                    // to headers and the owner row too. For example, "an" keeps "Ann" and "Dan",
                    // and a header stays only if its own text matches.
                    if (constraint.length() == 0) {
                        filteredList = snapshot;
                    } else {
                        filteredList = new ArrayList<>();
                        for (Commentary commentary : snapshot) {
                            String lowerCaseName = commentary.authorDisplayName.toLowerCase();
                            if (lowerCaseName.contains(constraint.toString().toLowerCase())) {
                                filteredList.add(commentary);
                            }
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredList;
                    filterResults.count = filteredList.size();
                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected final void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the main thread and replaces the shown rows with the filter result.
                    visibleContributors.clear();
                    visibleContributors.addAll((List<Commentary>) results.values);
                    ContributorsAdapter.this.notifyDataSetChanged();
                }
            };
        }

        /**
         * View holder for a person row that also handles its taps. Open and remove actions use the
         * commentary assigned in getView.
         */
        class ContributorRow implements View.OnClickListener, View.OnLongClickListener {
            @BindView(R.id.avatar_icon_view) FLMediaView avatarIconView;
            @BindView(R.id.full_name_text_view) FLTextView2 fullNameTextView;
            @BindView(R.id.username_text_view) FLTextView2 usernameTextView;
            @BindView(R.id.follow_button) FollowButton followButton;

            Commentary commentary;

            ContributorRow(View view) {
                ButterKnife.bind(this, view);
                view.setBackgroundResource(R.drawable.rich_item_grey_selector);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);

                // Forces the avatar to a square of row_icon_size pixels.
                int iconSize = AppInfo.instance.getResources2().getDimensionPixelSize(R.dimen.row_icon_size);
                ViewGroup.LayoutParams avatarIconViewLayoutParams = avatarIconView.getLayoutParams();
                avatarIconViewLayoutParams.width = iconSize;
                avatarIconViewLayoutParams.height = iconSize;
                avatarIconView.setVisibility(View.VISIBLE);

                followButton.setInverted(false);
                followButton.setFrom("magazine_contributors");
            }

            @Override
            public void onClick(View view) {
                final MagazineContributorsFragment that = MagazineContributorsFragment.this;
                if (commentary != null) {
                    FeedSectionLink feedSectionLink = null;
                    // The owner row opens the magazine's profile link. Other rows open their first
                    // section link, and nothing opens when there is no link.
                    if (commentary.type.equals("owner")) {
                        feedSectionLink = section.getMeta2().getProfileSectionLink();
                    } else if (commentary.sectionLinks != null && !commentary.sectionLinks.isEmpty()) {
                        feedSectionLink = commentary.sectionLinks.get(0);
                    }
                    if (feedSectionLink != null) {
                        NavigationHelper.openSectionLink(that.getActivity(), feedSectionLink, "contributor_list");
                    }
                }
            }

            @Override
            public boolean onLongClick(View view) {
                // Only the magazine owner may remove people, and the owner row itself never offers
                // removal. Header rows never get here because they use HeaderRow.
                if (canEdit && !"owner".equals(commentary.type)) {
                    final MagazineContributorsFragment that = MagazineContributorsFragment.this;
                    // Captures the row's current item, so the removal targets this person even if
                    // the row is recycled before the action is tapped.
                    final Commentary commentary = this.commentary;

                    Snackbar snackbar = Snackbar.with(that.getActivity());
                    snackbar.duration(Snackbar.SnackbarDuration.LENGTH_LONG);
                    snackbar = snackbar.text(R.string.manage_people_remove_member);
                    snackbar.textTypeface(FlipboardManager.instance.getMediumTypeface());
                    snackbar = snackbar.actionLabel(R.string.remove_button).actionColorResource(R.color.red);
                    snackbar.actionLabelTypeface(FlipboardManager.instance.getMediumTypeface());
                    snackbar.actionListener(new ActionClickListener() {
                        @Override
                        public final void onActionClicked(Snackbar removeSnackbar) {
                            pendingRemoval = commentary;
                            ContributorsAdapter adapter = that.adapter;
                            // Removed from both lists, so a later filter, built from contributors,
                            // cannot bring the row back.
                            adapter.visibleContributors.remove(commentary);
                            adapter.contributors.remove(commentary);
                            adapter.notifyDataSetChanged();
                            Snackbar undoSnackbar = Snackbar.with(that.getActivity());
                            // The undo snackbar stays until acted on or dismissed; swiping it away
                            // is disabled. Its dismissal is what sends the removal.
                            undoSnackbar.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE);
                            undoSnackbar = undoSnackbar.text(R.string.manage_people_removed_member_singular_format);
                            undoSnackbar.textTypeface(FlipboardManager.instance.getMediumTypeface());
                            undoSnackbar = undoSnackbar.actionLabel(R.string.undo_button).actionColorResource(R.color.blue);
                            undoSnackbar.actionLabelTypeface(FlipboardManager.instance.getMediumTypeface());
                            undoSnackbar.actionListener(new UndoRemoval(that));
                            undoSnackbar.eventListener(new RemovalSnackbarListener(that));
                            undoSnackbar = undoSnackbar.attachToAbsListView(that.contributorsListView);
                            undoSnackbar.swipeToDismiss(false);
                            SnackbarManager.show(undoSnackbar);
                        }
                    });
                    snackbar = snackbar.attachToAbsListView(that.contributorsListView);
                    snackbar.swipeToDismiss(false);
                    SnackbarManager.show(snackbar);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
                return false;
            }
        }

        class HeaderRow {
            @BindView(R.id.header_text_view) FLTextView2 headerTextView;

            HeaderRow(View view) {
                ButterKnife.bind(this, view);
            }
        }

        private MagazineContributorsFragment getFragment() {
            return MagazineContributorsFragment.this;
        }
    }

    /**
     * Sends the held removal, if any, to the server. pendingRemoval is cleared before the call, so
     * when both the snackbar dismissal and onPause reach here it is sent once. On failure the rows
     * are rebuilt from the section's contributors.
     */
    final void removePendingContributor() {
        if (pendingRemoval != null) {
            Commentary commentaryToRemove = pendingRemoval;
            pendingRemoval = null;
            Section section = this.section;
            final MagazineContributorsFragment that = this;
            ResultCallback resultObserver = new ResultCallback() {
                @Override
                public final void onSuccess(Object response) {}

                @Override
                public final void onFailure(String errorMessage) {
                    FlipboardActivity activity = that.getFlipboardActivity();
                    // The message is shown only when the activity is still there and active.
                    if (activity != null && activity.isActive) {
                        ToastUtil.show(activity, activity.getString(R.string.please_try_again_later));
                    }
                    // Adapter changes are posted to the main thread rather than depending on the
                    // callback's thread.
                    FlipboardManager.instance.runOnMainThread(new Runnable() {
                        @Override
                        public final void run() {
                            adapter.populate(that.section);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            };
            // The magazine's target name from its metadata is sent along with the removed
            // commentary.
            String targetUsername = section.getMeta2().getMagazineTarget();
            section.removeContributor(targetUsername, commentaryToRemove, resultObserver);
        }
    }

    /**
     * Hears the "removed" snackbar: once it is gone without an undo, the held removal is sent to the
     * server.
     */
    static final class RemovalSnackbarListener extends EventListenerAdapter {
        private final MagazineContributorsFragment fragment;

        RemovalSnackbarListener(MagazineContributorsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onDismissed(Snackbar snackbar) {
            // After an undo, pendingRemoval is already null and this sends nothing.
            fragment.removePendingContributor();
        }
    }

    /**
     * The undo of a contributor's removal: the removal held back is dropped and the rows are rebuilt
     * from the magazine's contributors, where the contributor still is.
     */
    static final class UndoRemoval implements ActionClickListener {
        private final MagazineContributorsFragment fragment;

        UndoRemoval(MagazineContributorsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onActionClicked(Snackbar snackbar) {
            // Cleared before anything else, so the snackbar's later dismissal has no removal to
            // send.
            fragment.pendingRemoval = null;
            // Rebuilding from the section's contributors restores the removed row and drops any
            // active search filter.
            fragment.adapter.populate(fragment.section);
            fragment.adapter.notifyDataSetChanged();
        }
    }
}
