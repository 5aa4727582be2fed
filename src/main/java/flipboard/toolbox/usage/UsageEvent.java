package flipboard.toolbox.usage;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rx.functions.Func0;


/**
 * One usage event: what was done (action) in which part of the app (category), with data about
 * what it was done to, and properties of the app, user and device taken from the usage manager
 * when the event is created. It is serialized as it is (JSON) for upload.
 *
 * <p>Events are reused: create() takes one from a pool that {@link #recycle} refills once the
 * usage manager has uploaded or cached them.
 */
public class UsageEvent {

    public enum EventAction {
        unwanted, crash_report, create, like, unlike, receive_contributor_invite, accept_contributor_invite, enter, exit, favorite, unfavorite,
        system_notification, share,
        activated, click, click_notification, comment, edit, flip, install_attribution, introduced_4_0,
        long_click, pagebox_display, preview, read_later, schedule_notification, social_card_view,
        tap_followers, tap_invite_contributor, tap_logo, tap_share, timing, trigger_notification, viewed,
        tap_articles, tap_likes, tap_magazines, tap_following,
        tap_action, display, edit_home, tap,
        tap_item_overflow, tap_show_less, tap_view_on_web, tap_report, show_less, report,
        swipe, connect_find_friends, pagebox_tap, playback
    }

    public enum EventCategory {
        general, item, magazine, performance, app, section, push_message,
        alert, email, firstlaunch, profile, search, widget, social, toc
    }

    /** Keys of event_data. */
    public enum CommonEventData {
        ad_id, ad_type, item_id, item_partner_id, magazine_category, magazine_id, magazine_name,
        magazine_type, nav_from,
        partner_id, referring_section_id, section_id, stream_id, target_id, time_spent, type, url, number_items,
        display_style, flip_count, item_density_override, item_type, layout_time_spent, magazine_settings,
        method, page_num, partner_paywall_access_level, partner_paywall_status, source, success, tap_count,
        view_count, num_items, server_properties
    }

    /** Values of CommonEventData.type. */
    public enum EventDataType {
        public_mag, private_mag,
        add_to_home, change_cover, create_account, delete, edit_privacy, edit_title_description,
        find_your_passion, meet_your_new_profile, remove_from_home, splash_page, this_is_cover_stories,
        category_selector, connect, empty_token, no_network
    }

    /** Values of CommonEventData.target_id for invites: where an invite was sent. */
    public enum InviteTarget {
        email
    }

    /** Values of CommonEventData.method. */
    public enum MethodEventData {
        anonymous_user, content_guide, existing_user, new_user, overflow_menu, unknown,
        /** A flip with a caption, or without one. */
        with_caption, without_caption
    }

    public enum ProductType {
        android, notification
    }

    /**
     * Gives the usage manager that fills in new events and that {@link #submit} hands them to; the
     * app sets it at start. Without one, events carry only their own data and are not sent.
     */
    public static Func0<? extends UsageManager> getUsageManager;

    private static final int POOL_SIZE = 64;
    private static final ArrayDeque<UsageEvent> pool = new ArrayDeque<>();

    public EventAction event_action;
    public EventCategory event_category;
    public ProductType prod_type;
    /** When the event happened, in milliseconds since 1970 (UTC). */
    public long time;
    /** The app, user and device at the time of the event. */
    public Map<String, Object> properties = new HashMap<>();
    /** What the event was about (CommonEventData names and other keys). */
    public Map<String, Object> event_data = new HashMap<>();

    /** An event of the given product rather than the app's own (such as a tap on a notification). */
    public static UsageEvent create(EventAction action, EventCategory category, ProductType productType) {
        UsageEvent event = create(action, category);
        event.prod_type = productType;
        return event;
    }

    public static UsageEvent create(EventAction action, EventCategory category) {
        UsageEvent event;
        synchronized (pool) {
            event = pool.poll();
        }
        if (event == null) {
            event = new UsageEvent();
        }
        event.event_action = action;
        event.event_category = category;
        event.time = System.currentTimeMillis();
        UsageManager manager = usageManager();
        if (manager != null) {
            event.prod_type = manager.getProductType();
            event.property("app_version", manager.getVersion());
            event.property("user_id", manager.getUserId());
            event.property("session_id", manager.getSessionId());
            event.property("udid", manager.getUdid());
            event.property("utc_offset", manager.getUtcOffsetMinutes());
            event.property("china", manager.isChina());
            event.property("from_briefing", manager.getFromBriefing());
            event.property("app_mode", manager.getAppMode());
            event.property("activated_version", manager.getActivatedVersion());
            event.property("referring_campaign", manager.getReferringCampaign());
            event.property("experiments", manager.getRunningExperiments());
            event.property("content_guide_edition", manager.getContentGuideEdition());
            event.property("network_operator", manager.getNetworkOperatorName());
            event.property("network", manager.getNetwork());
        }
        return event;
    }

    /** Sets (or, for null, removes) one item of the event's data. */
    public UsageEvent set(CommonEventData key, Object value) {
        return set(key.name(), value);
    }

    public UsageEvent set(String key, Object value) {
        if (value == null) {
            event_data.remove(key);
        } else {
            event_data.put(key, value);
        }
        return this;
    }

    /** Hands the event to the usage manager, which uploads it with others shortly after. */
    public void submit() {
        UsageManager manager = usageManager();
        if (manager != null) {
            manager.submit(this);
        } else {
            recycle(java.util.Collections.singletonList(this));
        }
    }

    /** Returns events that are no longer used to the pool. */
    public static void recycle(List<UsageEvent> events) {
        synchronized (pool) {
            for (UsageEvent event : events) {
                event.event_action = null;
                event.event_category = null;
                event.prod_type = null;
                event.time = 0;
                event.properties.clear();
                event.event_data.clear();
                if (pool.size() < POOL_SIZE) {
                    pool.add(event);
                }
            }
        }
    }

    private void property(String key, Object value) {
        if (value != null) {
            properties.put(key, value);
        }
    }

    private static UsageManager usageManager() {
        Func0<? extends UsageManager> source = getUsageManager;
        return source == null ? null : source.call();
    }
}
