/*
 * Shows the user's shared-with-you notifications and keeps them current by observing the user's
 * notifications section. onCreateView builds the adapter, starts a refresh through
 * fetchNotifications, and fills the list from what the section already holds. Each END_UPDATE
 * message then rebuilds the rows through populateAdapter, which keeps only unhidden items of
 * notification type "sharedwith" and posts them to the adapter on the main thread. The observing
 * flag records whether this fragment is registered, so the observer is dropped once, either when
 * the section reaches its end or in onDestroy. Pull-to-refresh repeats the fetch.
 */
package flipboard.gui.notifications;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import flipboard.activities.BaseFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.AppConfig;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.service.SectionUpdater;
import flipboard.toolbox.DataObservable;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.NavigationHelper;

import java.util.ArrayList;
import java.util.List;

public class SharedWithYouFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, DataObservable {
    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.list_view)
    ListView listView;

    SharedWithYouAdapter adapter;

    @BindView(R.id.empty_view)
    View emptyView;

    @BindView(R.id.find_friends_button)
    Button findFriendsButton;

    private Section section;

    /**
     * True between addObserver in fetchNotifications and a removeObserver in onChanged or
     * onDestroy.
     */
    private boolean observing = false;

    @OnClick(R.id.find_friends_button)
    public void open(final View v) {
        // Opens follow suggestions for the signed-in user's uid, with "notification" as the
        // origin.
        NavigationHelper.openFollowSuggestions(getContext(), FlipboardManager.instance.getUser().uid, "notification");
    }

    @Override
    public final void onChanged(Object sectionObj, Object messageObj, Object object) {
        final Section section = (Section) sectionObj;
        final Section.SectionMessageType messageType = (Section.SectionMessageType) messageObj;

        // Each of these three messages ends an update attempt, whether it succeeded or not, so
        // this is where the section is checked for having run out of items.
        if (messageType == Section.SectionMessageType.END_UPDATE || messageType == Section.SectionMessageType.EXCEPTION ||
                messageType == Section.SectionMessageType.RELOGIN) {
            if (section.endOfList) {
                // Stop observing the section
                section.removeObserver(this);
                // Keeps onDestroy() from removing an observer that is already gone.
                observing = false;
            }
        }

        if (messageType == Section.SectionMessageType.END_UPDATE) {
            // Only a successful update marks the loaded items read and rebuilds the rows; an empty
            // list skips markRead.
            final List<FeedItem> items = section.ensureItems();
            if (!items.isEmpty()) {
                FlipboardManager.instance.markRead(section, items);
            }

            // Update the data
            populateAdapter(section);

            // Hiding the swipe spinner is posted to the main thread, where view changes must
            // happen.
            if (swipeRefreshLayout.isRefreshing()) {
                if (swipeRefreshLayout.isRefreshing()) {
                    FlipboardManager.instance.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        }
    }

    public static SharedWithYouFragment newInstance() {
        SharedWithYouFragment fragment = new SharedWithYouFragment();
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipboardManager flipboardManager = FlipboardManager.instance;
        View v = inflater.inflate(R.layout.notifications_shared_with_you_fragment_layout, container, false);
        ButterKnife.bind(this, v);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red);
        section = flipboardManager.getUser().getNotificationsSection();
        if (section != null) {
            // The adapter must exist before fetchNotifications registers the observer, because an
            // END_UPDATE message calls populateAdapter, which uses it. When the user has no
            // notifications section, none of this runs and the list gets no adapter.
            adapter = new SharedWithYouAdapter(getFlipboardActivity());

            // Fetch the latest notifications
            fetchNotifications();

            // Populate the notifications
            populateAdapter(section);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setEmptyView(emptyView);
        }
        return v;
    }

    private void populateAdapter(final Section section) {
        // Rows are rebuilt from scratch from section.items on every call, so removed or newly
        // hidden items drop out.
        final List<FeedItem> items = section.items;
        final List<NotificationItem> notifications = new ArrayList<>();
        SectionManager sectionManager = FlipboardManager.instance.getUser();
        for (FeedItem item : items) {
            // Hidden items are dropped first, then only items whose notification type is
            // "sharedwith" are kept; a NotificationItem is still built for the other types before
            // they are skipped.
            if (!sectionManager.shouldHide(item)) {
                NotificationItem notification = NotificationItem.fromFeedItem(item);
                if (item.getNotificationType().equals("sharedwith")) {
                    notifications.add(notification);
                }
            }
        }

        // Add the row that opens the full shared-with-you section
        if (notifications.size() > 0) {
            // The footer is added only when at least one shared item exists; otherwise the adapter
            // stays empty and the ListView shows emptyView.
            notifications.add(new NotificationItem(3, null));
        }

        // Posting keeps adapter changes on the main thread whichever thread calls populateAdapter,
        // including calls made from onChanged.
        FlipboardManager.instance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(notifications);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        NotificationItem notification = adapter.getEntry(position);
        SectionManager sectionManager = FlipboardManager.instance.getUser();

        // Header and loading rows are not enabled, so clicks arrive only for types 3 and 0.
        if (notification.type == 3) {
            // Row that opens the full shared-with-you section
            android.support.v4.app.FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                // The user's copy of the section is reused, or one is created and registered under
                // the same id; picks are turned off on it before it opens.
                Section section = sectionManager.findSectionById("auth/flipboard/curator/magazine/sharedwithyou");
                if (section == null) {
                    section = new Section("auth/flipboard/curator/magazine/sharedwithyou", null, "", "flipboard", null, false);
                    sectionManager.addSection(section);
                }
                section.allowsPicks = false;
                NavigationHelper.openSection(fragmentActivity, section, "notification_list");
            }
        } else if (notification.type == 0) {
            FeedItem item = notification.item;
            // Apart from follow notifications, an item with referred-by items opens a social card
            // for the first of them, but only while the activity is active; otherwise the first
            // section link, if there is one, is opened.
            if (!item.getNotificationType().equals("follow") && item.getReferredByItems() != null && !item.getReferredByItems().isEmpty()) {
                FlipboardActivity activity = getFlipboardActivity();
                if (activity != null && activity.isActive) {
                    NavigationHelper.openSocialCard(activity, section, item.getReferredByItems().get(0), "notification_list",
                            false, true, item.getAuthorDisplayName());
                }
            } else if (item.getSectionLinks() != null && !item.getSectionLinks().isEmpty()) {
                FeedSectionLink link = item.getSectionLinks().get(0);
                NavigationHelper.openSectionLink(getActivity(), link, "notification_list");
            }
        }
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The enter event is submitted on every call, whether the fragment is becoming visible or
        // hidden.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_shared_with_you").submit();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Skipped when onChanged has already removed the observer at the end of the list.
        if (observing) {
            FlipboardManager.instance.getUser().getNotificationsSection().removeObserver(this);
            observing = false;
        }
    }

    private void fetchNotifications() {
        // The observer is registered and the flag set before the refresh starts, so the update
        // messages it produces reach onChanged; the fetch size comes from
        // NotificationFetchLimitOverride in the app config.
        section.addObserver(this);
        observing = true;
        SectionUpdater.refreshSectionWithLimit(section, AppConfig.get().NotificationFetchLimitOverride);
    }

    @Override
    public final void onRefresh() {
        fetchNotifications();
    }
}
