/*
 * Keeps the content drawer's item list and tells observers when it changes. The constructor seeds
 * items with one header and subscribes to account events from FlipboardManager, passing them on as
 * ContentDrawerEvent values through notifier. loadContentGuide starts a background thread that, on
 * tablets, adds profile and notifications folders and then asks for contentGuide.json. The file
 * listener parses it, reorders its sections, splices them into items after the fixed leading
 * entries and merges bricks with groupBricks. The thread waits on the items monitor until the
 * guide is loaded or the load fails, and the loader changes items only inside synchronized(items).
 */
package flipboard.service;

import android.content.Context;

import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.json.JsonParser;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigContentGuide;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.DualBrick;
import flipboard.model.GuideSwitch;
import flipboard.model.TripleBrick;
import flipboard.toolbox.Observable;
import flipboard.toolbox.Observer;
import flipboard.util.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles data conversion and caching for the drawer content.
 */
public final class ConfigSectionConverter {
    public static final Log2 LOG = Log2.create("contentdrawerhandler");

    /**
     * Used only to read string resources for the header and folder titles.
     */
    Context context;

    /**
     * Starts true and is cleared by ADD_ACCOUNT or FLIPBOARD_ACCOUNT_LOGGED_IN; nothing here sets
     * it back.
     */
    public boolean showFirstRun = true;
    /**
     * A synchronizedList uses the list itself as its lock, so its own methods, the
     * synchronized(items) blocks and the wait/notifyAll handshake in loadContentGuide all share
     * one monitor. Position 0 holds the header added by the constructor.
     */
    public final List<ContentDrawerListItem> items;

    /**
     * The value passed with each event: items for TOPLEVEL_INVALIDATED and SECTIONS_INVALIDATED
     * (null when a new listener arrives before loading), null for SECTIONS_RESET, the error
     * message for FAIL_FETCH_SECTIONS, and the account event's value for the account events.
     */
    public enum ContentDrawerEvent {
        TOPLEVEL_INVALIDATED,
        FAIL_FETCH_SECTIONS,
        SECTIONS_INVALIDATED,
        SECTIONS_RESET,
        FLIPBOARD_ACCOUNT_UPDATED,
        FLIPBOARD_ACCOUNT_LOGGED_IN,
    }

    final Observable.Notifier<ConfigSectionConverter, ContentDrawerEvent, Object> notifier;
    /**
     * True once a parsed guide has been spliced into items. It is cleared at the start of every
     * onData, and the waiting loader thread reads it under the items lock.
     */
    boolean guideLoaded;
    /** Set once a guide screen has opened, so that its kept state may be restored. */
    public boolean contentDrawerOpened;

    public ConfigSectionConverter(Context context) {
        this.context = context;
        this.notifier = new Observable.Notifier<>(this);
        items = Collections.synchronizedList(new ArrayList<ContentDrawerListItem>());
        // The list starts with just this header; the tablet branch of loadContentGuide adds its
        // folders only while the size is still 1.
        items.add(0, new ContentDrawerListItemHeader(context.getResources().getString(R.string.add_more_favorites_title),
                context.getResources().getString(R.string.add_more_favorites_title)));

        FlipboardManager.instance.addAccountObserver(new Observer() {
            @Override
            public void onEvent(Object source, Object event, Object value) {
                // Every event from this observer is cast to FlipboardManager.AccountEvent. Reset
                // and change notices go out while holding items, so listeners that iterate the
                // list see it unchanged during the call.
                switch ((FlipboardManager.AccountEvent) event) {
                    case RESET_SECTIONS:
                        LOG.debug("reset sections received in ContentDrawerHandler");
                        synchronized (items) {
                            notifier.notifyObservers(ContentDrawerEvent.SECTIONS_RESET, null);
                        }
                        break;
                    case SECTIONS_CHANGED:
                        LOG.debug("sections changed received in ContentDrawerHandler");
                        synchronized (items) {
                            notifier.notifyObservers(ContentDrawerEvent.SECTIONS_INVALIDATED, items);
                        }
                        break;
                    case ADD_ACCOUNT:
                        LOG.debug("add account received in ContentDrawerHandler");
                        showFirstRun = false;
                        break;
                    case REMOVE_ACCOUNT:
                        LOG.debug("remove account received in ContentDrawerHandler");
                        break;
                    case FLIPBOARD_ACCOUNT_UPDATED:
                        LOG.debug("flipboard account updated in ContentDrawerHandler");
                        synchronized (items) {
                        }
                        notifier.notifyObservers(ContentDrawerEvent.FLIPBOARD_ACCOUNT_UPDATED, value);
                        break;
                    case FLIPBOARD_ACCOUNT_CREATED:
                        LOG.debug("flipboard account created in ContentDrawerHandler");
                        // A newly created account is reported to listeners as
                        // FLIPBOARD_ACCOUNT_UPDATED; the enum has no separate created event.
                        notifier.notifyObservers(ContentDrawerEvent.FLIPBOARD_ACCOUNT_UPDATED, value);
                        break;
                    case FLIPBOARD_ACCOUNT_LOGGED_IN:
                        LOG.debug("flipboard account logged in in ContentDrawerHandler");
                        showFirstRun = false;
                        notifier.notifyObservers(ContentDrawerEvent.FLIPBOARD_ACCOUNT_LOGGED_IN, value);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public final void addListener(Observer<ConfigSectionConverter, ContentDrawerEvent, Object> listener) {
        notifier.addObserver(listener);
    }

    public final void removeListener(Observer<ConfigSectionConverter, ContentDrawerEvent, Object> listener) {
        notifier.removeObserver(listener);
    }

    /**
     * The new listener is answered at once with TOPLEVEL_INVALIDATED: with items if the guide is
     * loaded, or with null, in which case a load starts and the real list arrives later through
     * notifier.
     */
    public final void addListenerAndNotify(Observer<ConfigSectionConverter, ContentDrawerEvent, Object> listener) {
        notifier.subscribe(listener);
        if (guideLoaded) {
            listener.onEvent(this, ContentDrawerEvent.TOPLEVEL_INVALIDATED, items);
        } else {
            listener.onEvent(this, ContentDrawerEvent.TOPLEVEL_INVALIDATED, null);
            loadContentGuide();
        }
    }

    /**
     * Once the guide is loaded this only re-sends the list. Before that, each call starts its own
     * loader thread.
     */
    public final void loadContentGuide() {
        if (guideLoaded) {
            notifier.notifyObservers(ContentDrawerEvent.TOPLEVEL_INVALIDATED, items);
        } else {
            new Thread() {
                public void run() {
                    // Read once, before taking the lock; it decides both whether the notifications
                    // folder is added and whether the fixed leading entries number 2 or 3.
                    final boolean expandNotificationsSection = FlipboardManager.instance.getUser().hasNotifications();

                    AppInfo appInfo = AppInfo.instance;
                    synchronized (items) {
                    // Size 1 means only the constructor's header is present, so the profile and
                    // notifications folders are added once and sit at positions 1 and 2.
                    if (AppInfo.isTablet2() && items.size() == 1) {
                        ConfigFolder folderProfile = new ConfigFolder();
                        folderProfile.groupid = "_favorites_";
                        folderProfile.title = context.getString(R.string.profile);
                        folderProfile.icon = "content_guide_flipboard";
                        items.add(1, folderProfile);

                        if (expandNotificationsSection) {
                            ConfigFolder folderNotifications = new ConfigFolder();
                            folderNotifications.groupid = "_favorites_";
                            folderNotifications.title = context.getString(R.string.content_guide_notifications_section_display_name);
                            folderNotifications.icon = "content_guide_notifications";
                            items.add(2, folderNotifications);
                        }
                    }
                    }

                    // A one-element array, because the anonymous listener cannot assign a captured
                    // local but can set this flag for the waiting thread to read.
                    final boolean[] loadFailed = new boolean[1];

                    if (!guideLoaded) {
                        FlipboardManager.instance.loadWatchedFile("contentGuide.json", new WatchedFile.WatchedFileListener() {
                            @Override
                            public void onData(String path, byte[] data, boolean isCacheProviderData) {
                                // Cleared while parsing. A null guide or sections returns with it
                                // still false and wakes the thread below, which stops waiting, as
                                // it also does after onError2 or onServiceDown.
                                guideLoaded = false;

                                // The raw file bytes are parsed straight into ConfigContentGuide;
                                // a parse that yields null takes the failure branch below.
                                ConfigContentGuide guide = JsonParser.fromJson(data, ConfigContentGuide.class);

                                if (guide == null || guide.sections == null) {
                                    Log2.main.error("Failed to load valid content guide, it or its sections is null");
                                    synchronized (items) {
                                        loadFailed[0] = true;
                                        items.notifyAll();
                                    }
                                    return;
                                }

                                List<ConfigFolder> sections = guide.sections;

                                ConfigFolder explore = null;
                                // The edition is chosen from guide.editions before the loop, which
                                // reads the edition count.
                                FlipboardManager.instance.selectEdition(guide.editions);

                                // figure out Explore section
                                for (int i = 0; i < sections.size(); i++) {
                                    ConfigFolder s = sections.get(i);
                                    if (s.isGroup("new") && guide.editions.size() > 1) {
                                        sections.remove(i);
                                        GuideSwitch switcher = new GuideSwitch();
                                        s.getChildren().add(switcher);
                                        sections.add(0, s);
                                        // hide simplified ui section
                                    } else if (s.isGroup("simplifiedui")) {
                                        sections.remove(i);
                                        i--;
                                        // Remove "Discover Spotlight" section from guide and add to beginning of list
                                    } else if (s.isGroup("exploreSpotlight")) {
                                        sections.remove(i);
                                        i--;
                                        // If several exploreSpotlight groups exist, the last one
                                        // seen is kept.
                                        explore = s;
                                    }
                                }

                                // Add items of "Discover Spotlight" section to guide
                                if (explore != null) {
                                    // The carousel becomes the first child of whatever section now
                                    // leads the list, which is the "new" group if one was moved to
                                    // the front.
                                    ConfigFolder e = sections.get(0);
                                    CarouselCard carousel = new CarouselCard();
                                    carousel.sections = explore.sections;
                                    e.children.add(0, carousel);
                                }

                                synchronized (items) {
                                    // index is the number of fixed leading items: header, profile
                                    // and optional notifications, so 2 or 3. On a phone only the
                                    // header exists, so index is 1. Items past index
                                    // from an earlier load are removed from the end, so a reload
                                    // replaces the old guide.
                                    int index = AppInfo.isTablet2() ? 2 : 1;
                                    if (AppInfo.isTablet2() && expandNotificationsSection) {
                                        index = 3;
                                    }
                                    if (items.size() < index) {
                                        index = items.size();
                                    }
                                    else if (items.size() > index) {
                                        for (int i = items.size() - 1; i >= index; i--) {
                                            items.remove(i);
                                        }
                                    }
                                    if (items.size() < index) {
                                        index = items.size();
                                    }

                                    // Insert the section list after the "Discover More" section
                                    String discoverMoreString = context.getResources().getString(R.string.content_guide_discover_more_master_section_title);
                                    // Only the fixed leading entries are searched. If one already
                                    // has the Discover More title (ignoring case), the new header
                                    // is inserted at its position, ahead of it. Example: on a
                                    // tablet without notifications, index is 2 and items is
                                    // [header, profile]; with no match, the header goes in at 2
                                    // and the guide sections start at 3.
                                    for (int i = 0; i < index; i++) {
                                        String title = items.get(i).getTitle();
                                        if (discoverMoreString.equalsIgnoreCase(title)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                    items.add(index, new ContentDrawerListItemHeader(discoverMoreString, null));
                                    items.addAll(index + 1, sections);

                                    // Runs over the whole list, including the fixed entries; only
                                    // type 4 entries are treated as sections.
                                    groupBricks(items);
                                    guideLoaded = true;
                                    // Wakes the loader thread. It sees guideLoaded and sends its
                                    // own TOPLEVEL_INVALIDATED once it gets the lock, in addition
                                    // to the notice sent below.
                                    items.notifyAll();

                                    AppInfo appInfo = AppInfo.instance;
                                    // Tablets report SECTIONS_INVALIDATED here, phones
                                    // TOPLEVEL_INVALIDATED.
                                    ContentDrawerEvent eventType = AppInfo.isTablet2() ? ContentDrawerEvent.SECTIONS_INVALIDATED : ContentDrawerEvent.TOPLEVEL_INVALIDATED;
                                    notifier.notifyObservers(eventType, items);
                                }
                            }

                            @Override
                            public void onError2(String message) {
                                // Both failure callbacks set the flag and wake the loader thread,
                                // which then ends without notifying. FAIL_FETCH_SECTIONS with the
                                // message is sent outside the lock.
                                LOG.warning("fail loading sections.json: %s", message);
                                synchronized (items) {
                                    loadFailed[0] = true;
                                    items.notifyAll();
                                }
                                notifier.notifyObservers(ContentDrawerEvent.FAIL_FETCH_SECTIONS, message);
                            }

                            @Override
                            public void onServiceDown(String message) {
                                LOG.warning("fail loading sections.json, maintenance: %s", message);
                                synchronized (items) {
                                    loadFailed[0] = true;
                                    items.notifyAll();
                                }
                                notifier.notifyObservers(ContentDrawerEvent.FAIL_FETCH_SECTIONS, message);
                            }
                        });
                    }

                    synchronized (items) {
                        // guideLoaded is rechecked after every wake-up. An interrupt or a failed
                        // load ends the wait.
                        while (true) {
                            if (!guideLoaded && !loadFailed[0]) {
                                try {
                                    // wait releases the items lock, which lets the file listener
                                    // enter its synchronized(items) blocks and call notifyAll.
                                    items.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    // Catching the exception clears the thread's interrupt flag,
                                    // so it is set again before the thread ends.
                                    Thread.currentThread().interrupt();
                                    return;
                                }
                            } else {
                                if (guideLoaded) {
                                    notifier.notifyObservers(ContentDrawerEvent.TOPLEVEL_INVALIDATED, items);
                                }
                                return;
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Merges runs of adjacent brick sections in place and returns the same list. Type 4 entries
     * are cast to ConfigSection. A brick with perRow 2 is wrapped in a DualBrick that takes the
     * next section's brick if it is also perRow 2. A brick with perRow 3 is wrapped in a
     * TripleBrick that takes up to two following perRow 3 bricks. Example: four perRow 3 sections
     * A, B, C, D become A holding B and C, followed by D alone. Type 3 entries are searched
     * recursively through their children.
     */
    public static <T extends ContentDrawerListItem> List<T> groupBricks(List<T> list) {
        // Absorbed sections are collected here and removed after the loop, so indices stay valid
        // while scanning; i += 1 steps past each one.
        List<T> removals = new ArrayList<>();
        String lastSubhead = null;
        for (int i = 0; i < list.size(); i++) {
            T item = list.get(i);
            T nextItem = i + 1 < list.size() ? list.get(i + 1) : null;

            if (item != null && item.getItemType() == 4) {
                ConfigSection cs = (ConfigSection) item;
                if (cs.brick != null) {
                    if (cs.brick.perRow == 2) {
                        DualBrick dualBrick = new DualBrick();
                        dualBrick.setBrick(cs.brick);
                        if (nextItem != null && nextItem.getItemType() == 4 && ((ConfigSection) nextItem).brick != null && ((ConfigSection) nextItem).brick.perRow == 2) {
                            dualBrick.childBrick = ((ConfigSection) nextItem).brick;
                            // The absorbed brick points back at its own section, which it needs
                            // because that section is about to leave the list.
                            dualBrick.childBrick.section = (ConfigSection) nextItem;
                            removals.add(nextItem);
                            i += 1;
                        }
                        cs.brick = dualBrick;
                    } else if (cs.brick.perRow == 3) {
                        TripleBrick tripleBrick = new TripleBrick();
                        tripleBrick.setBrick(cs.brick);
                        if (nextItem != null && nextItem.getItemType() == 4 && ((ConfigSection) nextItem).brick != null && ((ConfigSection) nextItem).brick.perRow == 3) {
                            tripleBrick.secondColumn = ((ConfigSection) nextItem).brick;
                            tripleBrick.secondColumn.section = (ConfigSection) nextItem;
                            removals.add(nextItem);
                            i += 1;
                        }
                        // Looked up after a possible increment of i, so it is the entry after the
                        // merged second column. If no second column was merged, it is nextItem
                        // again, which has already failed this same test.
                        T thirdItem = i + 1 < list.size() ? list.get(i + 1) : null;
                        if (thirdItem != null && thirdItem.getItemType() == 4 && ((ConfigSection) thirdItem).brick != null && ((ConfigSection) thirdItem).brick.perRow == 3) {
                            tripleBrick.thirdColumn = ((ConfigSection) thirdItem).brick;
                            tripleBrick.thirdColumn.section = (ConfigSection) thirdItem;
                            removals.add(thirdItem);
                            i += 1;
                        }
                        cs.brick = tripleBrick;
                    }
                }

                // In a run of sections with the same subhead, only the first keeps it. Absorbed
                // sections are skipped by i and are never compared, and a null subhead resets the
                // comparison.
                if (lastSubhead != null && lastSubhead.equals(cs.subhead)) {
                    cs.subhead = null;
                } else {
                    lastSubhead = cs.subhead;
                }
            }

            // Recursively look through groups
            if (item.getItemType() == 3 && item.getChildren() != null) {
                groupBricks(item.getChildren());
            }
        }

        // Sections that were absorbed as second or third columns are removed here, once the loop
        // is done.
        list.removeAll(removals);

        return list;
    }
}
