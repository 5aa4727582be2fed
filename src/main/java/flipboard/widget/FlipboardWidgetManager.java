/*
 * Keeps the app's home-screen widgets supplied with items from the logged-in user's main section
 * and refreshes them on a repeating alarm. One lazily built instance watches that section for
 * update messages, the account for section resets and the network for reconnection. When an update
 * ends, it rebuilds a shuffled list of displayable items, sends an update broadcast to each placed
 * widget of the two widget classes and reschedules the alarm. AlarmReceiver runs on that alarm or
 * on boot, decides whether enough time has passed to refresh cover stories, and schedules the next
 * alarm. The widget count and last alarm time are kept in the "widget_state" preferences, so they
 * outlast the process.
 */
package flipboard.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;

import flipboard.app.AppInfo;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.service.AppConfig;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemResolver;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.service.SectionUpdater;
import flipboard.toolbox.ActivityEvents;
import flipboard.toolbox.DataObservable;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageManager;
import flipboard.util.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.FuncN;

/**
 * Registers itself as an observer of the current main section; onChanged only acts on messages
 * from that section.
 */
public final class FlipboardWidgetManager implements DataObservable {
    static final Log2 log = Log2.create("widget");

    /**
     * The "widget_state" preferences, holding "widget_count", "widget_updates" and
     * "pref_key_last_widget_alarm_update".
     */
    final SharedPreferences prefs;
    final Context context;
    Section section;
    /**
     * Items chosen by loadItems, at most AppConfig's maxNumberWidgetItems, in shuffled order.
     */
    ArrayList<WidgetItem> items;
    SparseIntArray itemIndexes;
    /**
     * When true, the next network change that finds a connection clears it and pushes a widget
     * update.
     */
    boolean refreshPending;
    /**
     * Set by an EXCEPTION message and consumed by the following END_UPDATE, which then keeps the
     * old items instead of reloading.
     */
    boolean updateFailed;
    /**
     * -1 means not yet known; AlarmReceiver calls countWidgets before relying on it.
     */
    int widgetCount = -1;
    static FlipboardWidgetManager instance;

    /**
     * Sums the placed widget ids of both provider classes; this class list must match the one in
     * updateWidgets.
     */
    final void countWidgets() {
        Class<?>[] widgetClasses = new Class<?>[] {
                FlipboardWidgetSmall.class,
                FlipboardWidgetMedium.class,
        };

        int count = 0;
        for (Class<?> widgetClass : widgetClasses) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, widgetClass));
            count += ids.length;
        }
        setWidgetCount(count);
    }

    /**
     * Negative counts become 0, and an unchanged count writes nothing. A count of 0 removes the
     * key, so a new instance reads the default -1 again and AlarmReceiver recounts.
     */
    private void setWidgetCount(int count) {
        if (count < 0) {
            count = 0;
        }
        if (widgetCount == count) {
            return;
        }

        log.debug("widget count=%d", count);
        widgetCount = count;

        if (count == 0) {
            prefs.edit().remove("widget_count").apply();
        } else {
            prefs.edit().putInt("widget_count", count).apply();
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance, created with AppInfo's
     * application object.
     */
    public static synchronized FlipboardWidgetManager getInstance() {
        if (instance == null) {
            instance = new FlipboardWidgetManager(AppInfo.getApplication());
        }
        return instance;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("widget_state", 0);
    }

    static boolean canShowWidgets() {
        return FlipboardManager.instance.getUser().isLoggedIn();
    }

    /**
     * prefs must be read before widgetCount, which falls back to -1 when no count was saved.
     */
    private FlipboardWidgetManager(Context context) {
        this.context = context;
        prefs = getPreferences(context);
        items = new ArrayList<>();
        itemIndexes = new SparseIntArray();
        widgetCount = prefs.getInt("widget_count", -1);

        SectionManager sectionManager = FlipboardManager.instance.getUser();
        section = sectionManager.mainSection;
        // Told the main section's items once they are read: at the start, and after each switch of user.
        final Action1 itemsRead = new Action1() {
            @Override
            public void call(Object o) {
                // An empty list means the section has nothing yet, so the restricted network flag
                // is cleared and a forced refresh is started; its END_UPDATE then reaches
                // onChanged, which loads the items.
                if (((List<?>) o).isEmpty()) {
                    NetworkManager.instance.clearRestricted();
                    SectionUpdater.refreshSection(section, true);
                }
                else {
                    loadItems(section);
                    updateWidgets();
                }
            }
        };
        // Without an active section nothing is observed here; the account observer below attaches
        // to the new main section after a reset.
        if (sectionManager.hasActiveSection()) {
            section.addObserver(this);
            if (FlipboardManager.instance.getUser().hasActiveSection()) {
                section.itemsObservable().subscribe(itemsRead);
            }
        }
        FlipboardManager.addAccountObserver(new DataObservable() {
            @Override
            public void onChanged(Object o, Object arg, Object data) {
                if (arg == FlipboardManager.AccountEvent.RESET_SECTIONS) {
                    // The observer moves from the old section to the new one, so the identity
                    // check in onChanged matches the new section.
                    section.removeObserver(FlipboardWidgetManager.this);
                    section = FlipboardManager.instance.getUser().mainSection;
                    section.addObserver(FlipboardWidgetManager.this);
                    log.debug("switch user/section: %s", section);

                    loadItems(section);
                    section.itemsObservable().subscribe(itemsRead);
                    // Restarts the alarm with a full interval as delay for the new user.
                    rescheduleAlarm();
                }
            }
        });

        // watch for network connected
        NetworkManager.addConnectionObserver(new DataObservable() {
            @Override
            public void onChanged(Object o, Object arg, Object data) {
                // Only a connection that comes back while an update is pending triggers a widget
                // update.
                if (NetworkManager.isNetworkAvailable() && refreshPending) {
                    refreshPending = false;
                    updateWidgets();
                }
            }
        });
    }

    @Override
    public void onChanged(Object o, Object arg, Object data) {
        Section section = (Section) o;
        Section.SectionMessageType msg = (Section.SectionMessageType) arg;
        log.debug("section update: %s -> %s, status=%s", section, msg, updateFailed);
        // Messages from any other section are ignored.
        if (section != this.section) {
            return;
        }

        if (msg == Section.SectionMessageType.EXCEPTION) {
            updateFailed = true;

        } else if (msg == Section.SectionMessageType.END_UPDATE) {
            if (!ActivityEvents.isActive()) {
                // With no active activity, setRestricted is called on the network manager;
                // AlarmReceiver skips the cover-story refresh while NetworkManager.isRestricted()
                // returns true.
                NetworkManager.instance.setRestricted();
            }
            // A failed update keeps the current items, but widgets are still redrawn and the alarm
            // is still rescheduled.
            if (updateFailed) {
                updateFailed = false;

            } else if (section.hasItems()) {
                loadItems(section);
            }
            updateWidgets();
            rescheduleAlarm();
        }
    }

    /**
     * Sends one ACTION_APPWIDGET_UPDATE broadcast per widget id, each carrying only that id, to
     * its provider class. Returns the number of ids found (0 when none is placed) and stores it as
     * the widget count.
     */
    public int updateWidgets() {
        Class<?>[] widgetClasses = new Class<?>[] {
                FlipboardWidgetSmall.class,
                FlipboardWidgetMedium.class,
        };

        int count = 0;
        for (Class<?> widgetClass : widgetClasses) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, widgetClass));
            for (int id : ids) {
                log.debug("update widget %s, %d", widgetClass.getName(), id);

                Intent intent = new Intent(context, widgetClass);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                context.sendBroadcast(intent);
                count++;
            }
        }
        setWidgetCount(count);
        return count;
    }

    /**
     * The section is prepared before it is handed out; a null section is returned as null.
     */
    public synchronized Section getSection() {
        if (section != null) {
            section.prepare();
        }
        return section;
    }

    /**
     * Handles the widget alarm action and boot completion; any other non-empty action only
     * reschedules the alarm.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug("FlipboardWidgetManager.onReceive: %s", intent);

            // if we're supposed to update, do so and reschedule
            FlipboardWidgetManager manager = getInstance();
            String action = intent.getAction();
            long interval = manager.getUpdateInterval();

            // ensure we've computed the widget count
            if (manager.widgetCount == -1) {
                manager.countWidgets();
            }

            // With no widgets or no positive interval nothing happens, not even rescheduling.
            boolean ready = manager.widgetCount > 0 && interval > 0;
            if (ready && !TextUtils.isEmpty(action)) {
                boolean update = false;
                if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                    // don't update unless we're late
                    long now = System.currentTimeMillis();
                    // Defaulting to now makes elapsed 0 when no alarm was ever recorded, so a boot
                    // then waits a full interval. With an interval of 900000 and a last update
                    // 600000 ms ago, interval becomes 300000 and the next alarm fires in five
                    // minutes.
                    long lastUpdate = manager.prefs.getLong("pref_key_last_widget_alarm_update", now);
                    long elapsed = now - lastUpdate;
                    if (elapsed >= interval) {
                        update = true;
                    } else {
                        interval -= elapsed;
                    }
                }

                // Updates happen when a boot finds the update overdue, or on this receiver's own
                // alarm action.
                if (update || AlarmReceiver.ACTION.equals(action)) {
                    // save this update happened
                    manager.prefs.edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis()).apply();

                    // only refresh cover stories if enough time has passed and the network allows it
                    SectionManager sectionManager = FlipboardManager.instance.getUser();
                    long now = System.currentTimeMillis();
                    boolean refreshing;
                    // With an interval of 900000 and a last refresh 300000 ms ago, 300000 <
                    // 900000, so the refresh is skipped and 300 sec is logged.
                    if (now - sectionManager.lastCoverStoriesRefresh < interval) {
                        SectionManager.log.info("not performing refresh cover stories: only %,d sec since last",
                                (now - sectionManager.lastCoverStoriesRefresh) / 1000L);
                        refreshing = false;
                    } else if (!NetworkManager.isNetworkAvailable()) {
                        SectionManager.log.info("network not connected");
                        refreshing = false;
                    } else if (NetworkManager.isRestricted()) {
                        refreshing = false;
                    } else {
                        sectionManager.startCoverStoriesRefresh();
                        refreshing = true;
                    }

                    if (refreshing) {
                        // When a forced refresh starts, waits through the network request
                        // transformer for the first LoadCompleted or LoadFailed event of the
                        // manager's section.
                        if (SectionUpdater.refreshSection(FlipboardManager.instance.getUser().mainSection, true)) {
                            manager.section.updates.events()
                                    .filter(new Func1() {
                                        @Override
                                        public Object call(Object n) {
                                            return (n instanceof Section.LoadState.LoadCompleted || n instanceof Section.LoadState.LoadFailed);
                                        }
                                    })
                                    .first()
                                    .compose(NetworkManager.requestTransformer("Widget updateFeed"))
                                    .subscribe();
                        }
                    }
                    log.debug("updating cover stories: %s", intent);
                }

                // reschedule next alarm
                manager.scheduleAlarm(interval);
            }
        }

        public static final String ACTION = "widget_alarm_update";
    }

    // collect up to the configured maximum of displayable items, in random order
    public synchronized void loadItems(Section section) {
        items.clear();
        itemIndexes.clear();
        final int maxWidgetItems = AppConfig.get().maxNumberWidgetItems;

        List<FeedItem> list = new ArrayList<>();
        flattenItems(list, section.items);

        boolean done = false;
        for (int i = 0, size = list.size(); i < size && !done; i++) {
            FeedItem item = list.get(i);
            if (ItemResolver.isWidgetEligible(item)) {
                WidgetItem widget = new WidgetItem(item);

                // see if the item can be presented in a widget
                boolean load = false;
                if (widget.item.getNsfw() == 0 && widget.item.getAvailableImage() != null
                        && !FlipboardManager.instance.getUser().isItemHidden(widget.item)) {
                    // An album also qualifies through its first child's image, but still needs its
                    // own imageUrl.
                    boolean albumHasWideImage = widget.item.isAlbum() && widget.item.getItems() != null
                            && !widget.item.getItems().isEmpty()
                            && ((FeedItem) widget.item.getItems().get(0)).getAvailableImage() != null
                            && ((FeedItem) widget.item.getItems().get(0)).getAvailableImage().getOriginal_width() > 200
                            && widget.imageUrl != null;
                    boolean hasWideImage = widget.item.getAvailableImage().getOriginal_width() > 200
                            && widget.imageUrl != null && widget.item.getNsfw() == 0;
                    load = hasWideImage || albumHasWideImage;
                }
                if (load) {
                    items.add(widget);
                    done = items.size() >= maxWidgetItems;
                }
            }
        }
        Collections.shuffle(items);
    }

    /**
     * Depth-first: each group is replaced by its children, at any depth, while keeping feed order.
     */
    private static void flattenItems(List<FeedItem> result, List<FeedItem> source) {
        for (FeedItem item : source) {
            if (item.isGroup()) {
                flattenItems(result, item.getItems());
            } else {
                result.add(item);
            }
        }
    }

    public boolean hasItems() {
        return ! items.isEmpty();
    }

    // helper wrapper for a single item we want to show
    static final class WidgetItem {
        /**
         * Holds a feed item with the image and avatar URLs the widget needs.
         */
        final FeedItem item;
        final FeedItem referrerItem;
        final String imageUrl;
        final String authorImageUrl;
        /**
         * Number of images this item wants to load: 0, 1 or 2.
         */
        int loadCount;

        WidgetItem(FeedItem item) {
            this.item = item;
            // The first referring item, or null when there is none.
            this.referrerItem = item.getReferredByItems() == null || item.getReferredByItems().isEmpty() ? null : item.getReferredByItems().get(0);

            String tempImageUrl = item.getImageUrl();
            if (tempImageUrl != null) {
                imageUrl = tempImageUrl;
                loadCount++;
            } else {
                imageUrl = null;
            }

            // The item's own author image is used only when it also has an author display name;
            // otherwise the referrer's author image is tried.
            if (item.getAuthorDisplayName() != null && item.getAuthorImage() != null) {
                authorImageUrl = item.getAuthorImage().getSmallestUrl();
                loadCount++;
            } else if (referrerItem != null && referrerItem.getAuthorImage() != null) {
                authorImageUrl = referrerItem.getAuthorImage().getSmallestUrl();
                loadCount++;
            } else {
                authorImageUrl = null;
            }
        }

        // load images before presenting in widget
        final synchronized Observable<WidgetItem> loadImages() {
            log.debug("load %s, count=%d, timeout=%,d", item.getId(), loadCount, WIDGET_LOAD_TIMEOUT);

            // if no images, just resolve this item immediately
            List list = new ArrayList<>(2);
            if (imageUrl != null) {
                DisplayMetrics metrics = AppInfo.getResources().getDisplayMetrics();
                // The main image is requested at full screen size, the avatar at
                // WIDGET_AVATAR_SIZE square.
                list.add(ImageManager.with(AppInfo.getApplication()).load(imageUrl)
                        .getBitmap(metrics.widthPixels, metrics.heightPixels));
            }

            if (authorImageUrl != null) {
                list.add(ImageManager.with(AppInfo.getApplication()).load(authorImageUrl)
                        .getBitmap(WIDGET_AVATAR_SIZE, WIDGET_AVATAR_SIZE));
            }

            // this is a race to load all the images
            // or manual timeout
            return list.isEmpty() ?
                    Observable.just(this) :
                    Observable.zip(list, new FuncN() {
                                @Override
                                public Object call(Object[] args) {
                                    return WidgetItem.this;
                                }
                            })
                            .timeout(WIDGET_LOAD_TIMEOUT, TimeUnit.MILLISECONDS)
                            .onErrorReturn(new Func1() {
                                @Override
                                public Object call(Object t) {
                                    return WidgetItem.this;
                                }
                            });
        }
    }

    // return stored update interval in ms, converting smaller stored values from seconds
    public long getUpdateInterval() {
        int interval = prefs.getInt("widget_updates", -1);
        // Values below 3600000 are taken as seconds and returned as milliseconds, so a stored
        // 900 comes back as 900000 (15 minutes). Unset gives -1, which callers treat as "updates
        // off".
        if (interval > 0 && interval < 3600000L) {
            interval *= 1000;
        }
        // A stored value of 3600000 or more is returned unchanged as milliseconds, so 7200000
        // stays two hours.
        return interval;
    }

    // schedule repeating updates after the given delay, or just cancel if no interval is set
    public void scheduleAlarm(long delay) {
        log.debug("resetAlarm at %,dms, save=%s");

        // set up the update alarm
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(AlarmReceiver.ACTION);
        // The fixed request code and FLAG_UPDATE_CURRENT give back the same PendingIntent each
        // time, so cancel removes any alarm set earlier.
        PendingIntent operation = PendingIntent.getBroadcast(context, 8276,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long interval = getUpdateInterval();
        mgr.cancel(operation);
        if (interval > 0) {
            // ELAPSED_REALTIME counts from boot and does not wake the device; alarms do not
            // survive a reboot, which is why AlarmReceiver also handles boot completion.
            mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + delay, interval, operation);
        }
    }

    /**
     * Uses a full update interval as the first delay.
     */
    public void rescheduleAlarm() {
        scheduleAlarm(getUpdateInterval());
    }

    /**
     * Reports a widget tap with the type and method from the intent extras and the item's partner
     * id and URL when an item is given. It then strips the widget extras so they are gone if the
     * intent is handled again.
     */
    public static void trackWidgetTap(Intent intent, String sectionId, String itemId, FeedItem item) {
        FlipboardManager.setPendingActivityName("widget");
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.widget)
                .set(UsageEvent.CommonEventData.type, intent.getStringExtra(FlipboardWidget.EXTRA_TYPE))
                .set(UsageEvent.CommonEventData.method, intent.getStringExtra(FlipboardWidget.EXTRA_METHOD))
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.item_id, itemId);
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_partner_id, item.getPartnerID());
            event.set(UsageEvent.CommonEventData.url, item.getSourceURL());
        }
        event.submit();
        intent.removeExtra("launch_from");
        intent.removeExtra(FlipboardWidget.EXTRA_TYPE);
        intent.removeExtra(FlipboardWidget.EXTRA_METHOD);
        intent.removeExtra("extra_opened_from_widget");
    }

    /**
     * Size in pixels requested for author avatar bitmaps.
     */
    static final int WIDGET_AVATAR_SIZE = 64;
    /**
     * One minute, in milliseconds, after which loadImages stops waiting for images.
     */
    static final long WIDGET_LOAD_TIMEOUT = 60000L;
}
