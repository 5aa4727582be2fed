/*
 * Lists the user's notifications section in a ListView with pull to refresh. fetchNotifications
 * registers this fragment as an observer of the section and starts a limited refresh. onChanged
 * then marks the fetched items read, rebuilds the list through populateAdapter, stops the refresh
 * spinner, and unregisters once the section reports its end of list. Tapping an entry opens a
 * section link, a magazine or a social card, depending on the notification type and whether it has
 * referring items. When the user has no notifications section, refresh is disabled and no adapter
 * is set.
 */
package flipboard.gui.notifications;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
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
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.AppConfig;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.service.User;
import flipboard.toolbox.DataObservable;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipboardUtils;
import flipboard.util.NavigationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for managing a List View of Notifications.
 */
public class NotificationsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, DataObservable {
    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.empty_view)
    View emptyView;

    @BindView(R.id.list_view)
    ListView listView;

    @BindView(R.id.find_friends_button)
    Button findFriendsButton;

    /**
     * Taken from the user in onCreateView; when it is null no adapter is created and refresh stays
     * disabled, so fetchNotifications, which needs it, is never reached.
     */
    private Section section;
    /**
     * Set by fetchNotifications and cleared whenever this fragment unregisters, so onDestroy
     * removes the observer only while it is registered.
     */
    private boolean observingSection = false;

    SharedWithYouAdapter adapter;

    @Override
    public final void onChanged(Object observed, Object dataItem, Object update) {
        Section section = (Section) observed;
        Section.SectionMessageType message = (Section.SectionMessageType) dataItem;
        // An update counts as finished on END_UPDATE, EXCEPTION or RELOGIN. The observer is
        // dropped only when a finished update also has endOfList set, so refreshes before the last
        // page keep reporting here.
        boolean sectionUpdateDone = message == Section.SectionMessageType.END_UPDATE || message == Section.SectionMessageType.EXCEPTION || message ==
                Section.SectionMessageType.RELOGIN;
        if (sectionUpdateDone && section.endOfList) {
            section.removeObserver(this);
            observingSection = false;
        }

        // Only END_UPDATE marks items read and rebuilds the list; an exception or relogin leaves
        // the current list and only stops the spinner.
        if (message == (Section.SectionMessageType.END_UPDATE)) {
            List<FeedItem> items = section.ensureItems();
            if (!items.isEmpty()) {
                FlipboardManager.instance.markRead(section, items);
            }

            populateAdapter(section);
        }

        if (sectionUpdateDone && swipeRefreshLayout.isRefreshing()) {
            FlipboardManager.runOnMainThread(new Runnable() {
                public void run() {
                    // Checked again inside the Runnable because the spinner may already have
                    // stopped by the time it runs on the main thread.
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        fetchNotifications();
    }

    @OnClick(R.id.find_friends_button)
    public void open(View view) {
        // Opens the current user's profile section.
        NavigationHelper.openSection(getContext(), FlipboardManager.instance.getUser().profileSection, "notification");
    }

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipboardManager service = FlipboardManager.instance;
        View rootView = inflater.inflate(R.layout.notifications_fragment_layout, container, false);
        ButterKnife.bind(this, rootView);

        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red);

        section = service.getUser().getNotificationsSection();

        if (section != null) {
            adapter = new SharedWithYouAdapter(getFlipboardActivity());
            // The refresh starts first, then the list is filled from the section's current items,
            // so those show while the refresh runs; onChanged rebuilds the list when the refresh
            // ends.
            fetchNotifications();
            populateAdapter(section);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setEmptyView(emptyView);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }
        return rootView;
    }

    /**
     * Builds a new list on every call from section.items and hands it to the adapter, so earlier
     * entries are replaced rather than appended. Items the user hides and items of type sharedwith
     * are left out.
     */
    private void populateAdapter(Section section) {
        List<FeedItem> feedItems = section.items;
        final List<NotificationItem> items = new ArrayList<>();
        User user = FlipboardManager.instance.getUser();
        for (FeedItem feedItem : feedItems) {
            if (user.shouldHide(feedItem)) continue;
            NotificationItem notificationItem = NotificationItem.fromFeedItem(feedItem);
            if (!feedItem.getNotificationType().equals("sharedwith")) {
                items.add(notificationItem);
            }
        }

        // add the bottom entry while more items can be loaded
        if (!section.endOfList && NetworkManager.isUnrestrictedNetwork()) {
            items.add(new NotificationItem(2, null));
        }

        // The adapter is updated on the main thread, whatever thread called populateAdapter.
        FlipboardManager.runOnMainThread(new Runnable() {
            public void run() {
                adapter.setItems(items);
            }
        });
    }

    /**
     * Only entries of type 0 react to a tap. Follow notifications, and any without referring
     * items, open the first section link, or do nothing when there are none. All others need an
     * active FlipboardActivity.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NotificationItem notificationItem = adapter.getEntry(position);
        if (notificationItem.type == 0) {
            FeedItem item = notificationItem.item;
            String type = item.getNotificationType();
            if (type.equals("follow") || item.getReferredByItems() == null || item.getReferredByItems().isEmpty()) {
                List<FeedSectionLink> items = item.getSectionLinks();

                if (items == null || items.isEmpty()) {
                    return;
                }

                FeedSectionLink link = items.get(0);
                NavigationHelper.openSectionLink(getActivity(), link, "notification_list");
            } else {
                FlipboardActivity activity = getFlipboardActivity();
                if (activity != null && activity.isActive) {
                    // addedPost and acceptedYourInvite open the table-of-contents section of the
                    // user's magazine matching the link. A link with an empty remoteid is reported
                    // as a crash with its title instead of being opened.
                    if (type.equals("addedPost") || type.equals
                            ("acceptedYourInvite")) {
                        FeedSectionLink magazineSectionLink = item.getMagazineSectionLink();
                        if (TextUtils.isEmpty(magazineSectionLink.remoteid)) {
                            FlipboardUtils.reportCrash(new IllegalArgumentException("Trying to open SectionLink with no remoteid"), "Section title: " + magazineSectionLink
                                    .title);
                        } else {
                            activity.startActivity(NavigationHelper.createSectionIntent(activity, FlipboardManager.instance.getUser().findMagazine
                                    (magazineSectionLink).tocSection.getRemoteid(), "notification_list"));
                        }
                    } else {
                        // Any other type opens a social card for the first referring item, passing
                        // the author's display name.
                        NavigationHelper.openSocialCard(activity, section, item.getReferredByItems().get(0), "notification_list", false, true, item.getAuthorDisplayName());
                    }
                }
            }
        }
    }

    @Override
    public final void setUserVisibleHint(boolean active) {
        super.setUserVisibleHint(active);
        // Submits an enter event on every call, whether the fragment becomes visible or hidden.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_recent")
                .submit();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removes the observer only if fetchNotifications added it, so no updates reach the
        // fragment after onDestroy().
        if (observingSection) {
            FlipboardManager.instance.getUser().getNotificationsSection().removeObserver(this);
            observingSection = false;
        }
    }

    /**
     * Registers as an observer before starting the refresh, so messages from that refresh reach
     * onChanged. It is called from onCreateView's non-null branch and from onRefresh, which is
     * only enabled there, so section is set on every call.
     */
    private void fetchNotifications() {
        Section section = this.section;
        section.addObserver(this);
        observingSection = true;
        SectionUpdater.refreshSectionWithLimit(section, AppConfig.getConfig().NotificationFetchLimitOverride);
    }
}
