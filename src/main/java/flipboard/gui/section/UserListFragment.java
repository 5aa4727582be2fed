/*
 * Shows a paged list of user links (followers, following, or follow suggestions from a service or
 * from device contacts) and feeds them to UserListAdapter through the shared items list. onCreate
 * reads the uid, list type and service id from the arguments; onCreateView picks the sectionId,
 * builds the adapter, adds a scroll listener and a user observer, and starts the first load.
 * loadUsers lets only one request run at a time, guarded by hasMore and loading; for contact
 * suggestions it first gathers email addresses on an IO thread. The request callbacks post to the
 * main thread to append items, update paging state and refresh the empty-state views, while
 * onChanged reloads after an account is added and tracks follow changes.
 */
package flipboard.gui.section;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.BaseFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.json.JsonParser;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.service.Account;
import flipboard.service.AppConfig;
import flipboard.service.FlapApi;
import flipboard.service.FlapApi.Callback;
import flipboard.service.FlapApi.FollowListType;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.toolbox.DataObservable;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.io.NetworkManager;
import flipboard.util.NavigationHelper;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UserListFragment extends BaseFragment implements Callback, DataObservable {

    /**
     * Profile whose list is shown; compared with the current user's uid to choose between own-list
     * and someone-else texts and behavior.
     */
    String userId;
    FollowListType listType;
    String sectionId;
    String serviceId;
    String userFullName;
    /**
     * Page key from the last successful result, sent with the next non-contact request; null
     * before the first page and after an error.
     */
    String nextPageKey;
    boolean loading;
    boolean hasError;
    /**
     * Set only for FOLLOWERS lists, from the fetched posts section; the adapter reads it to word
     * the follower count row.
     */
    int followerCount;
    /**
     * Shared with UserListAdapter, which shows one row per entry plus a trailing loading row while
     * hasMore is true.
     */
    final ArrayList<FeedSectionLink> items = new ArrayList<>();
    /**
     * Starts true so the first loadUsers call runs and the adapter shows the loading row; cleared
     * when a page arrives without a next key, on error, when contacts run out, or when the service
     * login is missing.
     */
    boolean hasMore = true;
    @BindView(R.id.empty_state_label) TextView emptyStateLabel;
    @BindView(R.id.empty_state_button) TextView emptyStateButton;
    @BindView(R.id.empty_state_view_group) ViewGroup emptyStateViewGroup;
    RecyclerView recyclerView;
    UserListAdapter adapter;
    int itemOffset;
    /**
     * Kept open across loads so each contact batch resumes where the previous one stopped; read
     * and closed under this fragment's lock.
     */
    Cursor contactsCursor;
    ContentResolver contentResolver;
    /**
     * Set by onActivityResult for request code 0, the login screen started from the empty state,
     * so the next response is logged as a find-friends event.
     */
    boolean awaitingResult = false;
    private LinearLayoutManager layoutManager;

    @Override
    public final void onChanged(Object objectObserved, Object eventType, Object object) {
        // Events come from the current user, which this fragment observes from onCreateView until
        // onDestroy.
        SectionManager.AccountEvent e = (SectionManager.AccountEvent) eventType;
        if (e.equals(SectionManager.AccountEvent.ADDED_ACCOUNT) && object != null) {
            Account account = (Account) object;
            if (serviceId != null && serviceId.equals(account.getService())) {
                // After logging in to the listed service, paging is reopened and loading restarts;
                // the reload is posted to the main thread, where the other paging fields are
                // changed.
                FlipboardManager.instance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        hasMore = true;
                        loadUsers();
                    }
                });
            }
        } else if (e.equals(SectionManager.AccountEvent.FOLLOWING_CHANGED)) {
            Section section = (Section) object;
            if (section != null) {
                boolean found = false;
                // Every matching entry gets the new follow flag, not only the first, since the
                // same remote id can appear more than once.
                for (int i = 0; i < items.size(); i++) {
                    FeedSectionLink item = items.get(i);
                    // Skip the follower count block
                    if ("magazineFollowerCount".equals(item.subhead)) {
                        continue;
                    }
                    if (item.remoteid.equals(section.tocSection.getRemoteid())) {
                        item.isFollowingAuthor = section.isFollowing();
                        found = true;
                    }
                }
                // A section that is newly followed and not yet listed is added at the top only
                // when the viewer is looking at their own following list.
                if (!found && listType == FollowListType.FOLLOWING && section.isFollowing() &&
                        userId.equals(FlipboardManager.instance.getUser().uid)) {
                    FeedSectionLink link = new FeedSectionLink(section, "user");
                    items.add(0, link);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Bundle args = getArguments();
        if (args != null) {
            userId = args.getString("uid");
            // listType must be present: onCreateView switches on it, and valueOf accepts only an
            // exact enum name.
            listType = FollowListType.valueOf(args.getString("listType"));
            serviceId = args.getString("serviceId");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        switch (listType) {
            case FOLLOWING:
                sectionId = "self_followers_list";
                break;
            case FOLLOWERS: {
                sectionId = "followers_list";
                // The posts section id is built from the profile uid; its magazine follower count
                // arrives asynchronously and then refreshes the empty state.
                String postsSectionId = "flipboard-_posts_:m:" + userId + "-0";
                FlipboardManager.instance.fetchActivities(Collections.singletonList(postsSectionId), new Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        List<Section> sections = (List<Section>) result;
                        if (sections.size() > 0) {
                            Section section = sections.get(0);
                            followerCount = section.getMagazineFollowerCount();
                            UserListFragment.this.updateEmptyState();
                        }
                    }

                    @Override
                    public void onError(String message) {
                    }
                });

                // Falls back to "user" when no full name was passed; the adapter puts this name
                // into the follower count text for other users.
                userFullName = getArguments().getString("userFullName", "user");
                break;
            }
            case SUGGESTED_FOLLOWERS:
                sectionId = "find_friends";
                break;
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                sectionId = "find_friends_contacts";
                break;
        }

        ViewGroup frame = (ViewGroup) inflater.inflate(R.layout.user_list, null);
        recyclerView = (RecyclerView) frame.findViewById(R.id.user_list_view);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Binding must come before updateEmptyState, which writes to the empty-state views bound
        // here.
        ButterKnife.bind(this, frame);

        // whether a social service other than Flipboard is requested
        boolean hasService = !MathUtil.isEmpty(serviceId);
        // For suggestions from a service other than "flipboard" with no login, hasMore is cleared
        // so loadUsers sends nothing and updateEmptyState shows the login prompt instead.
        if (listType == FollowListType.SUGGESTED_FOLLOWERS) {
            boolean servingServiceNotFlipboard = hasService && !"flipboard".equals(serviceId);
            // whether the user is logged in to that service
            boolean isLoggedIn = FlipboardManager.instance.getUser().isLoggedInToService(serviceId);
            boolean logicNotLoggedInInServingService = servingServiceNotFlipboard && !isLoggedIn;
            if (logicNotLoggedInInServingService) {
                // nothing can be loaded until the user logs in to the service
                hasMore = false;
            }
        }
        // A service id overrides the list-type choice above; for example serviceId "twitter" gives
        // "find_friends_twitter", and a service id equal to the enum name
        // SUGGESTED_FOLLOWERS_FROM_EMAIL gives the contacts section.
        if (hasService) {
            if (this.serviceId.equals(FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                sectionId = "find_friends_contacts";
            } else {
                switch (serviceId) {
                    case "twitter":
                        sectionId = "find_friends_twitter";
                        break;
                    case "facebook":
                        sectionId = "find_friends_facebook";
                        break;
                    case "googleplus":
                        sectionId = "find_friends_googleplus";
                        break;
                    case "weibo":
                        sectionId = "find_friends_weibo";
                        break;
                    case "flipboard":
                        sectionId = "find_friends_flipboard";
                        break;
                    default:
                        sectionId = "find_friends";
                        break;
                }
            }
        }

        // The adapter receives sectionId as its serviceId, which it passes on when opening a
        // user's link and to each follow button.
        adapter = new UserListAdapter(this, sectionId);
        recyclerView.setAdapter(adapter);

        // create a listener to check if additional user can be loaded.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = UserListFragment.this.layoutManager;

                // assumes the layout is linear
                int lastCompleteVisibleItemPosition = -1;
                // With no completely visible item the position is -1, the lookup yields no view,
                // and the value stays -1, so no load is triggered.
                View child = layoutManager.findViewByPosition(layoutManager.findLastCompletelyVisibleItemPosition());
                if (child != null) {
                    lastCompleteVisibleItemPosition = layoutManager.getPosition(child);
                }

                // Index items.size() is the loading row; for example with 20 items, a fully
                // visible row 20 triggers the next page. Without more pages that row does not
                // exist, and loadUsers also returns early.
                boolean isLastItemCompletelyVisible = lastCompleteVisibleItemPosition == items.size();
                if (isLastItemCompletelyVisible) {
                    loadUsers();
                }
            }
        });

        // Removed again in onDestroy(). Keep these two calls paired.
        FlipboardManager.instance.getUser().addObserver(this);

        // loadUsers sets loading before updateEmptyState runs, so the empty view stays hidden
        // while the first page is pending unless paging was already closed.
        loadUsers();
        updateEmptyState();

        return frame;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs with addObserver in onCreateView.
        FlipboardManager.instance.getUser().removeObserver(this);

        // The background contact loop checks the cursor under the same lock before each step, so
        // closing here ends it early.
        synchronized (this) {
            if (contactsCursor != null) {
                contactsCursor.close();
                contactsCursor = null;
            }
        }
    }

    public final void loadUsers() {
        // Prevents overlapping requests from repeated scroll events and stops once paging is
        // closed.
        if (!hasMore || loading) {
            return;
        }

        // Set before the request is built; only onSuccess and onError clear it, on the main
        // thread.
        loading = true;
        // Contact emails are read in the background, then the request is sent from the main thread
        if (listType == FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
            FlipboardManager.instance.observableOnIo(new Runnable() {
                @Override
                public void run() {
                    // The limit is checked only between contacts, so a batch can exceed it by one
                    // contact's emails; for example with limit 50 and 49 collected, a contact with
                    // 3 emails gives 52.
                    int limit = AppConfig.get().MaxNumberEmailsPerLookupRequest;
                    final List<String> users = new ArrayList<>();

                    // get the cursor
                    if (contentResolver == null) {
                        contentResolver = getActivity().getContentResolver();
                    }

                    if (contactsCursor == null) {
                        // One query over all contacts, kept open so the following batches continue
                        // from the cursor position.
                        contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                    }

                    // start adding email address to the set
                    String contactId;
                    String[] contactIdToLookUp = new String[1];
                    String contactEmail;
                    Cursor emailCursor;
                    // Ends when the batch is full or when hasMore was cleared because the cursor
                    // is exhausted or has been closed.
                    while (users.size() < limit && hasMore) {
                        synchronized (UserListFragment.this) {
                        // Each step runs under the same lock as onDestroy, so a cursor closed
                        // there leads to the else branch and ends the loop.
                        if (contactsCursor != null && !contactsCursor.isClosed() && contactsCursor.moveToNext()) {
                            contactId = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                            contactIdToLookUp[0] = contactId;
                            emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", contactIdToLookUp, null);
                            while (emailCursor.moveToNext()) {
                                contactEmail = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                if (!MathUtil.isEmpty(contactEmail)) {
                                    users.add(contactEmail);
                                }

                            }
                            emailCursor.close();
                        } else {
                            // The contacts are used up, so this batch is the last one requested
                            // from the cursor; onSuccess then sets hasMore again from the returned
                            // page key.
                            hasMore = false;
                        }
                        }
                    }

                    // The request is built and submitted on the main thread with the collected
                    // emails and no page key, since paging here follows the contacts cursor; an
                    // empty list is still submitted.
                    FlipboardManager.instance.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            FlipboardManager manager = FlipboardManager.instance;
                            FlapApi.FollowListRequest request = manager.new FollowListRequest(FlipboardManager.instance.getUser());
                            request.serviceUserId = userId;
                            request.users = users;
                            request.type = FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL;
                            if (!MathUtil.isEmpty(serviceId)) {
                                request.service = serviceId;
                            }
                            request.callback = UserListFragment.this;
                            request.submit();
                        }
                    });
                }
            });
        } else {
            // true when no service or the Flipboard service is requested
            boolean isFlipboardCall = serviceId == null || serviceId.equals("flipboard");
            FlipboardManager manager = FlipboardManager.instance;
            FlapApi.FollowListRequest request = manager.new FollowListRequest(FlipboardManager.instance.getUser());
            request.serviceUserId = userId;
            request.pageKey = nextPageKey;
            request.type = listType;
            request.flipboardOnly = isFlipboardCall;
            if (!MathUtil.isEmpty(serviceId)) {
                request.service = serviceId;
            }
            request.callback = this;
            request.submit();
        }
    }

    final void updateEmptyState() {
        // The empty view shows only when there are no items and no request is pending, so a list
        // is not called empty while its first page loads.
        if (items.isEmpty() && !loading) {
            emptyStateViewGroup.setVisibility(View.VISIBLE);
        } else {
            emptyStateViewGroup.setVisibility(View.GONE);
        }

        // On error the text depends on connectivity, and the button is hidden since neither error
        // offers an action.
        if (hasError) {
            if (NetworkManager.instance.isConnected()) {
                emptyStateLabel.setText(R.string.find_friends_request_error_text);
            } else {
                emptyStateLabel.setText(R.string.find_friends_no_internet_text);
            }
            emptyStateButton.setVisibility(View.GONE);
        } else {
            // Most empty texts and buttons below are chosen only when the profile is the current
            // user's; for other users in suggestion lists the label is left unchanged.
            boolean isCurrentUser = FlipboardManager.instance.getUser().uid.equals(userId);
            if (listType == FollowListType.SUGGESTED_FOLLOWERS) {
                if (isCurrentUser) {
                    // empty experience for find people to follow
                    boolean hasService = !MathUtil.isEmpty(serviceId);
                    // whether a social service other than Flipboard is requested
                    boolean servingServiceNotFlipboard = hasService && !"flipboard".equals(serviceId);
                    // whether the user is logged in to that service
                    boolean isLoggedIn = FlipboardManager.instance.getUser().isLoggedInToService(serviceId);
                    boolean logicNotLoggedInInServingService = servingServiceNotFlipboard && !isLoggedIn;
                    // The same not-logged-in condition that cleared hasMore in onCreateView; here
                    // it offers the login screen.
                    if (logicNotLoggedInInServingService) {
                        // we are requesting servingService, but not logged in. so show login
                        ConfigService config = FlipboardManager.instance.getConfigService(serviceId);
                        emptyStateLabel.setText(StringUtil.format(
                                getString(R.string.follow_not_logged_in_to_social_network_format, config.displayName())
                        ));
                        emptyStateButton.setVisibility(View.VISIBLE);
                        emptyStateButton.setText(R.string.login_button);
                        emptyStateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
                                intent.putExtra("service", serviceId);
                                intent.putExtra("viewSectionAfterSuccess", false);
                                // Request code 0 is what onActivityResult matches to start
                                // find-friends logging.
                                startActivityForResult(intent, 0);
                            }
                        });
                    } else {
                        // Logged in, or no other service: the text names the service when there is
                        // one, and both cases offer the invite button.
                        if (servingServiceNotFlipboard) {
                            ConfigService config = FlipboardManager.instance.getConfigService(serviceId);
                            emptyStateLabel.setText(StringUtil.format(
                                    AppInfo.INSTANCE.getApplication().getString(R.string.follow_empty_social_network_suggestions_format),
                                    config.displayName()));
                            showInviteButton();
                        } else {
                            emptyStateLabel.setText(R.string.follow_empty_flipboard_suggestions);
                            showInviteButton();
                        }
                    }
                }
            } else if (listType == FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                // empty experience for find people from email
                if (isCurrentUser) {
                    emptyStateLabel.setText(R.string.follow_empty_suggestions_from_email);
                    showInviteButton();
                }
            } else if (listType == FollowListType.FOLLOWING) {
                // empty experience for list of people being followed
                if (isCurrentUser) {
                    emptyStateLabel.setText(R.string.follow_self_empty_following_list);
                    emptyStateButton.setVisibility(View.VISIBLE);
                    emptyStateButton.setText(R.string.find_people_to_follow_button);
                    emptyStateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens follow suggestions for the current user, passing this list's
                            // sectionId.
                            NavigationHelper.openFollowSuggestions(getActivity(),
                                    FlipboardManager.instance.getUser().uid, sectionId);
                        }
                    });
                } else {
                    emptyStateLabel.setText(R.string.follow_someone_else_empty_following_list);
                    emptyStateButton.setVisibility(View.GONE);
                }
            } else if (listType == FollowListType.FOLLOWERS) {
                // empty experience for list of people following the user
                if (isCurrentUser) {
                    emptyStateLabel.setText(R.string.follow_self_empty_followers_list);
                    showInviteButton();
                } else {
                    emptyStateLabel.setText(R.string.follow_someone_else_empty_followers_list);
                    emptyStateButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shared by the empty states that suggest inviting friends; the button opens an email with a
     * fixed subject and HTML body.
     */
    private void showInviteButton() {
        emptyStateButton.setVisibility(View.VISIBLE);
        emptyStateButton.setText(R.string.follow_invite_friends_button);
        emptyStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String subject = getString(R.string.follow_invite_email_subject);
                String message = getString(R.string.follow_invite_email_body_html);
                SocialHelper.sendEmail(requireActivity(), subject, message);
            }
        });
    }

    @Override
    public final void onSuccess(Object response) {
        List<FeedSectionLink> list = null;
        // The response map is serialized back to JSON and parsed as UserListResult; if parsing
        // gives null, list stays null and no page key is taken.
        UserListResult result = JsonParser.fromJson(JsonParser.toJson((Map) response), UserListResult.class);
        if (result != null) {
            list = result.items;
        }

        // Logging happens on the calling thread, before the update is posted to the main thread.
        if (awaitingResult) {
            logFindFriendsEvent(list);
        }

        final String newNextPageKey = result != null ? result.pageKey : null;
        final List<FeedSectionLink> finalList = list;

        FlipboardManager.instance.postToMainThread(new Runnable() {
            @Override
            public void run() {
                int initialSize;
                // The size before appending is the start of the inserted range; for example 20
                // existing items and 10 new ones notify positions 20 to 29.
                initialSize = items.size();
                if (finalList != null) {
                    items.addAll(finalList);
                }

                // An empty or missing page key closes paging, which also removes the adapter's
                // loading row.
                hasMore = !MathUtil.isEmpty(newNextPageKey);
                nextPageKey = newNextPageKey;
                loading = false;
                hasError = false;

                if (finalList != null) {
                    adapter.notifyItemRangeInserted(initialSize, finalList.size());
                }
                // The loading row, at the end, goes with the last page.
                if (!hasMore) {
                    // After appending, the old loading row sits at items.size(); for example with
                    // 30 items now listed it is removed at position 30.
                    adapter.notifyItemRemoved(items.size());
                }
                updateEmptyState();
            }
        });
    }

    @Override
    public final void onError(String message) {
        if (awaitingResult) {
            logFindFriendsEvent(null);
        }

        FlipboardManager.instance.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // Any error closes paging and drops the page key, so scrolling loads nothing more;
                // the full refresh removes the loading row.
                hasError = true;
                loading = false;
                hasMore = false;
                nextPageKey = null;
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Mark as waiting for a result to log the Find Friends event.
        if (requestCode == 0) {
            // Only results from the login screen, started with request code 0, arm the event.
            awaitingResult = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records success 1 with the item count, or success 0 when there is no list, on error or
     * unparsable data, then clears awaitingResult so only one event is logged per login.
     */
    private void logFindFriendsEvent(List<FeedSectionLink> fields) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceId);
        if (fields != null) {
            event.set(UsageEvent.CommonEventData.success, 1);
            event.set(UsageEvent.CommonEventData.num_items, fields.size());
        } else {
            event.set(UsageEvent.CommonEventData.success, 0);
        }
        event.submit();
        awaitingResult = false;
    }
}
