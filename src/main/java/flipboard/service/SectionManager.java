package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import flipboard.json.JsonParser;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FeedItem;
import flipboard.model.FirstRunSection;
import flipboard.model.TocSection;
import rx.schedulers.Schedulers;
import flipboard.toolbox.DataObservable;
import flipboard.toolbox.ObservableSource;
import flipboard.toolbox.events.EventBus;
import flipboard.util.Log2;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sections and service accounts of one user id, kept in the users database (tables
 * "sections" and "accounts", one row per section or account, keyed by uid).
 */
public class SectionManager {
    static final Charset UTF8 = Charset.forName("UTF-8");
    private static SQLiteDatabase database;

    /** The user id; "0" until the server has given this install a user. */
    public String uid;
    public final List<Section> sections = new CopyOnWriteArrayList<>();
    /** The user's magazines (User fills them). */
    public final List<flipboard.model.Magazine> magazines = new CopyOnWriteArrayList<>();
    /** Sections changed since the contents screen last looked (it clears them). */
    public final List<Section> sectionsChanged = new CopyOnWriteArrayList<>();
    /** When the sections were last synced with the server, in ms since 1970. */
    public long lastSyncTime;
    private volatile boolean syncing;
    final List<Account> accounts = new CopyOnWriteArrayList<>();
    /** Events about this user's sections and accounts. */
    public final EventBus<SectionEventData> eventBus = new EventBus<>();
    private final ObservableSource.Notifier<SectionManager, AccountEvent, Object> observers = new ObservableSource.Notifier<>(this);
    private boolean sectionsDirty;
    /** Sections the stream broadcast added (its categories, navFrom sstream_default), on this device only: a state from the server that lacks them does not drop them. */
    private final java.util.Set<Section> addedOnDevice = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
    /** Sections the user only opened (a link, a search, a feed screen): found as the user's, kept across the down sync, but with no row, not put to the server and not among the follows. */
    private final List<Section> openedSections = new CopyOnWriteArrayList<>();
    public static final Log2 log = Log2.create("sections");

    /** Whether the user may like, comment and share to social services: not on a restricted profile. */
    public static boolean isSocialEnabled() {
        return !FlipboardManager.instance.getUser().isRestricted();
    }
    /** The user's main section, cover stories, which the home-screen widgets show. */
    public Section mainSection;
    /** When cover stories were last refreshed for the widgets, in ms since 1970. */
    public long lastCoverStoriesRefresh;

    /**
     * Changes a part of the user's state. Returns true when something changed, so that the
     * change is written by the next {@link #sync()}.
     */
    public interface Updater {
        boolean update();
    }

    /**
     * What observers of the user hear: an account's meta, an account added, changed or removed
     * (with the account), and the end of a sync.
     */
    public enum AccountEvent {
        META_MODIFIED, ADDED_ACCOUNT, CHANGED_ACCOUNT, REMOVED_ACCOUNT, SYNC_SUCCEEDED, SYNC_FAILED,
        SECTION_ADDED, SECTION_REMOVED, FOLLOWING_CHANGED,
        MAGAZINES_CHANGED, SECTIONS_CHANGED, METRICS_CHANGED, BOARD_REMOVED, BOARDS_CHANGED, MAGAZINE_REMOVED
    }

    /**
     * An event about the user, with what it is about. subject.notifyObservers(x) posts the event
     * with x on the user's event bus and tells the user's observers.
     */
    public static class SectionEventData implements flipboard.toolbox.events.EventBus.Typed {
        public final AccountEvent event;
        public final SectionManager user;
        public Object data;
        public final Subject subject = new Subject();

        public SectionEventData(AccountEvent event, SectionManager user, Object data) {
            this.event = event;
            this.user = user;
            this.data = data;
        }

        @Override
        public AccountEvent getType() {
            return event;
        }

        /** The section the event is about, if it is about one. */
        public Section getSection() {
            return data instanceof Section ? (Section) data : null;
        }

        public final class Subject {
            public void notifyObservers(Object data) {
                SectionEventData.this.data = data;
                user.eventBus.post(SectionEventData.this);
                user.notifyObservers(event, data);
            }
        }
    }

    public SectionManager(String uid) {
        this.uid = uid;
        load();
    }

    static synchronized SQLiteDatabase db() {
        if (database == null) {
            database = new MagazinesDbFactory(FlipboardManager.INSTANCE).invoke().getWritableDatabase();
        }
        return database;
    }

    static byte[] toBytes(Object model) {
        return model == null ? null : JsonParser.toJson(model).getBytes(UTF8);
    }

    static <T> T fromBytes(byte[] data, Class<T> type) {
        return data == null ? null : JsonParser.parse(new ByteArrayInputStream(data), type);
    }

    /** Reads this user's accounts and sections, sections in their stored order. */
    void load() {
        accounts.clear();
        sections.clear();
        try (Cursor c = db().query("accounts", null, "uid = ?", new String[]{uid}, null, null, "id")) {
            DatabaseRow row = new DatabaseRow(c);
            while (c.moveToNext()) {
                accounts.add(new Account(row));
            }
        }
        try (Cursor c = db().query("sections", null, "uid = ?", new String[]{uid}, null, null, "pos, id")) {
            DatabaseRow row = new DatabaseRow(c);
            while (c.moveToNext()) {
                Section section = Section.fromStore(row);
                if (section != null) {
                    sections.add(section);
                }
            }
        }
    }

    public String getUserId() {
        return uid;
    }

    /** Observers hear each AccountEvent of this user, with its data, on the thread it happens on. */
    @SuppressWarnings("unchecked")
    public void addObserver(DataObservable<? super SectionManager, ? super AccountEvent, ? super Object> observer) {
        observers.addObserver((DataObservable<SectionManager, AccountEvent, Object>) observer);
    }

    @SuppressWarnings("unchecked")
    public void removeObserver(DataObservable<? super SectionManager, ? super AccountEvent, ? super Object> observer) {
        observers.removeObserver((DataObservable<SectionManager, AccountEvent, Object>) observer);
    }

    public void notifyObservers(AccountEvent event, Object data) {
        observers.notifyObservers(event, data);
    }

    /** Has no account: the server may have given this install a user id all the same. */
    public boolean isAnonymous() {
        return !isLoggedIn();
    }

    /** Whether the server has given this install a user (any, signed in or not). */
    public boolean hasUserId() {
        return uid != null && !"0".equals(uid);
    }

    /** This user now has the id the server gave. */
    public void setUserId(String userId) {
        uid = userId;
    }

    /** Signed in to Flipboard: the user has a Flipboard account. */
    public boolean isLoggedIn() {
        return getAccount("flipboard") != null;
    }

    /** The account for a service, such as "flipboard" or "facebook", or null. */
    public Account getAccount(String service) {
        for (Account account : accounts) {
            if (account.getService() != null && account.getService().equals(service)) {
                return account;
            }
        }
        return null;
    }

    public Account getAccountByService(String service) {
        return getAccount(service);
    }

    /** Fetches the user's accounts from the server (the user info), then tells the callback. */
    public void loadAccounts(final FlapApi.Callback<SectionManager> callback) {
        FlapRequests.getClient().userInfo()
                .subscribeOn(Schedulers.io())
                .subscribe(info -> {
                    if (info != null && info.success) {
                        UserInfoUpdateAction.INSTANCE.call(info.userInfo != null ? info.userInfo : info);
                        callback.onSuccess(this);
                    } else {
                        callback.onError(info != null ? info.errormessage : null);
                    }
                }, error -> callback.onError(String.valueOf(error)));
    }

    /** A board the server made: its section. */
    public static class BoardResult {
        public final Section section;

        BoardResult(Section section) {
            this.section = section;
        }
    }

    /**
     * Asks the server for a new board of the user's on the topics; a refusal comes as a
     * ServiceException.
     */
    public rx.Observable<BoardResult> createBoard(String title, String rootTopicId, List<String> topicIds) {
        return FlapRequests.getClient().createBoard(title, rootTopicId, topicIds).flatMap(response -> {
            if (response == null || !response.success || response.data == null) {
                return rx.Observable.<BoardResult>error(new ServiceException("flipboard", response != null ? response.errormessage : null));
            }
            return rx.Observable.just(new BoardResult(new Section(response.data)));
        });
    }

    /** The user's section with this remote id (with or without its "auth/" prefix), followed or only opened, or null. */
    public Section getSection(String remoteId) {
        Section followed = find(sections, remoteId);
        return followed != null ? followed : find(openedSections, remoteId);
    }

    private static Section find(List<Section> in, String remoteId) {
        if (remoteId == null) {
            return null;
        }
        for (Section section : in) {
            if (section.matchesRemoteId(remoteId)) {
                return section;
            }
        }
        return null;
    }

    public Section getSectionById(String remoteId) {
        return getSection(remoteId);
    }

    public Section findSection(String remoteId) {
        return getSection(remoteId);
    }

    public Section findSectionById(String remoteId) {
        return getSection(remoteId);
    }

    public List<Section> getSections() {
        return sections;
    }

    /**
     * Makes the user's sections these, in this order (the user state lists them), then the stream
     * broadcast's that the state does not list: a section the user already has keeps its
     * object (and items), new ones get a row, and the rows of the sections no longer listed are
     * deleted.
     */
    synchronized void setSections(List<TocSection> tocSections) {
        List<Section> newSections = new ArrayList<>();
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (TocSection tocSection : tocSections) {
                Section section = find(sections, tocSection.getRemoteid());
                if (section == null) {
                    section = new Section(tocSection);
                    ContentValues values = new ContentValues();
                    values.put("uid", uid);
                    values.put("service", section.getService());
                    values.put("sectionId", tocSection.getRemoteid());
                    values.put("remoteId", tocSection.getRemoteid());
                    values.put("title", section.getDisplayTitle());
                    values.put("descriptor", toBytes(tocSection));
                    section.numericId = (int) db.insert("sections", null, values);
                }
                ContentValues position = new ContentValues();
                position.put("pos", newSections.size());
                db.update("sections", position, "id = ?", new String[]{String.valueOf(section.getPersistentId())});
                newSections.add(section);
            }
            for (Section old : sections) {
                if (!newSections.contains(old) && addedOnDevice.contains(old)) {
                    ContentValues position = new ContentValues();
                    position.put("pos", newSections.size());
                    db.update("sections", position, "id = ?", new String[]{String.valueOf(old.getPersistentId())});
                    newSections.add(old);
                }
            }
            for (Section old : sections) {
                if (!newSections.contains(old)) {
                    db.delete("sections", "id = ?", new String[]{String.valueOf(old.getPersistentId())});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        sections.clear();
        sections.addAll(newSections);
    }

    /**
     * Writes a section: its Meta goes to the section data cache, and a stored (followed)
     * section's row gets its current descriptor.
     */
    public void saveSection(Section section) {
        flipboard.io.SectionDataCache.metaStore().put(section.tocSection.getRemoteid(), section.getMeta());
        if (section.getPersistentId() != 0) {
            ContentValues values = new ContentValues();
            values.put("service", section.getService());
            values.put("remoteId", section.tocSection.getRemoteid());
            values.put("title", section.getDisplayTitle());
            values.put("descriptor", toBytes(section.tocSection));
            db().update(section.getTableName(), values, "id = ?", new String[]{String.valueOf(section.getPersistentId())});
        }
    }

    /** Writes each of the user's sections. */
    public void saveSections() {
        for (Section section : sections) {
            saveSection(section);
        }
    }

    /** Holds a section that the user opened, without following it, unless the user has it already; answers the section the user has. */
    public Section addSection(Section section) {
        synchronized (this) {
            Section existing = getSection(section.tocSection.getRemoteid());
            if (existing != null) {
                return existing;
            }
            openedSections.add(section);
        }
        SectionUpdater.refreshSection(section, false);
        return section;
    }

    public Section addSection(Section section, String navFrom) {
        return addSection(section, true, true, navFrom, null);
    }

    /**
     * Adds the section to the user's sections, at position (or at the end when null), unless the
     * user follows it already (one only opened is followed now); answers the section the user has. fetchItems loads its items now; sync
     * writes the change now (false when more adds follow, the last one syncing).
     */
    public Section addSection(Section section, boolean fetchItems, boolean sync, String navFrom, Integer position) {
        synchronized (this) {
            Section existing = getSection(section.tocSection.getRemoteid());
            if (existing != null && !openedSections.remove(existing)) {
                return existing;
            }
            ContentValues values = new ContentValues();
            values.put("uid", uid);
            values.put("service", section.getService());
            values.put("sectionId", section.tocSection.getRemoteid());
            values.put("remoteId", section.tocSection.getRemoteid());
            values.put("title", section.getDisplayTitle());
            values.put("descriptor", toBytes(section.tocSection));
            values.put("pos", position != null ? position : sections.size());
            section.numericId = (int) db().insert("sections", null, values);
            if (position != null) {
                sections.add(position, section);
                for (int i = 0; i < sections.size(); i++) {
                    ContentValues pos = new ContentValues();
                    pos.put("pos", i);
                    db().update("sections", pos, "id = ?", new String[]{String.valueOf(sections.get(i).getPersistentId())});
                }
            } else {
                sections.add(section);
            }
            if ("sstream_default".equals(navFrom)) {
                addedOnDevice.add(section);
            }
        }
        FlipboardManager.log.info("added section %s (%s)", section.tocSection.getRemoteid(), navFrom);
        applyUpdate(null);
        if (fetchItems) {
            SectionUpdater.refreshSection(section, false);
        }
        if (sync) {
            sync();
        }
        return section;
    }

    /** Whether the item is kept out of the user's lists: its author or its source is muted. */
    public boolean shouldHide(flipboard.model.FeedItem item) {
        return this instanceof User && ((User) this).isItemHidden(item);
    }

    /** Removes the section from the user's sections; false when the user does not have it. */
    public boolean removeSection(Section section) {
        Section existing = find(sections, section.tocSection.getRemoteid());
        if (existing == null) {
            return false;
        }
        db().delete("sections", "id = ?", new String[]{String.valueOf(existing.getPersistentId())});
        sections.remove(existing);
        addedOnDevice.remove(existing);
        existing.numericId = 0;
        section.numericId = 0;
        applyUpdate(null);
        sync();
        return true;
    }

    /**
     * Tops the user's sections up to three from the first-launch choices, after alreadyAdded were
     * added from elsewhere.
     */
    public void addFirstLaunchSections(ConfigFirstLaunch config, int alreadyAdded, String navFrom) {
        int count = alreadyAdded;
        if (config.SectionsToChooseFrom != null) {
            for (FirstRunSection choice : config.SectionsToChooseFrom) {
                if (count >= 3) {
                    break;
                }
                if (find(sections, choice.remoteid) == null) {
                    addSection(new Section(choice, choice.title), true, false, navFrom, null);
                    count++;
                }
            }
        }
        sync();
    }

    /** Runs the update; when it changed something, the sections are written at the next sync. */
    public synchronized void applyUpdate(Updater updater) {
        if (updater == null || updater.update()) {
            sectionsDirty = true;
        }
    }

    /** Applies the update on the main thread, after what runs there now. */
    public void post(final Updater updater) {
        FlipboardManager.postToMainThread(new Runnable() {
            @Override
            public void run() {
                applyUpdate(updater);
            }
        });
    }

    /** What user events tell of. */
    public enum UserEventType {
        FLAGGED_ITEM
    }

    /** On the user's userEvents: something the user did to an item (such as reporting it). */
    public static class UserEvent {
        public final UserEventType type;
        public final flipboard.model.FeedItem item;

        public UserEvent(UserEventType type, flipboard.model.FeedItem item) {
            this.type = type;
            this.item = item;
        }
    }

    /** What the user said of an item from its menu. */
    public enum ItemEventType {
        MUTED_ITEM, OFF_TOPIC, DISINTEREST
    }

    /**
     * On the user's eventBus: the user muted an item's source, marked it off topic or said it was
     * not interesting (no AccountEvent type, so the type filters pass it by; data is the item).
     */
    public static class ItemEvent extends SectionEventData {
        public final ItemEventType itemEventType;
        public final flipboard.model.FeedItem item;

        public ItemEvent(ItemEventType type, flipboard.model.FeedItem item) {
            super(null, FlipboardManager.instance.getUser(), item);
            this.itemEventType = type;
            this.item = item;
        }
    }

    /** Whether the app offers services to save items to for later reading. */
    public static boolean isReadLaterAvailable() {
        return !ConfigServiceRegistry.getReadLaterServices().isEmpty();
    }

    /** A change to the user's state; true when it changed something. */
    public interface UserStateUpdater {
        boolean update(flipboard.model.UserState.Data data);
    }

    /** Sets the layout density of every section that has none of its own (null: smart). */
    public static class SaveDensity implements UserStateUpdater {
        private final String density;

        public SaveDensity(SectionManager manager, String density) {
            this.density = density;
        }

        @Override
        public boolean update(flipboard.model.UserState.Data data) {
            if (density == null ? data.prominenceOverrideType == null : density.equals(data.prominenceOverrideType)) {
                return false;
            }
            data.prominenceOverrideType = density;
            return true;
        }
    }

    /** Changes the user's state and stores it on the server; the user does this. */
    public void updateUserState(UserStateUpdater updater) {
    }

    /** How long synced sections count as fresh: 10 minutes. */
    static final long SYNC_INTERVAL = 600000;

    /** Whether the user removed every section on purpose (then no defaults are put back). */
    public static boolean hasUserRemovedAll() {
        return FlipboardManager.getPreferences().getBoolean("user_removed_all_sections", false);
    }

    public boolean hasAnySection() {
        return !sections.isEmpty();
    }

    public boolean isSyncing() {
        return syncing;
    }

    /** Writes what changed ({@link #sync()}); the observer, when given, hears how it ended. */
    public void sync(DataObservable<SectionManager, AccountEvent, Object> observer) {
        if (observer != null) {
            addObserver(observer);
        }
        syncing = true;
        try {
            sync();
        } finally {
            syncing = false;
            if (observer != null) {
                removeObserver(observer);
            }
        }
    }

    /** Whether the sections are due to be synced with the server: changed, or not synced for a while. */
    public boolean needsSync(long now) {
        return needsSync() || now - lastSyncTime >= SYNC_INTERVAL;
    }

    /**
     * Syncs the sections with the server's (the user state) on the IO threads, then tells the
     * callback on the main thread.
     */
    public void checkSync(final FlapApi.Callback<SectionManager> callback) {
        syncing = true;
        FlipboardManager.instance.runOnIoThread(new Runnable() {
            @Override
            public void run() {
                final boolean synced = syncState();
                if (synced) {
                    lastSyncTime = System.currentTimeMillis();
                }
                syncing = false;
                FlipboardManager.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (synced) {
                            callback.onSuccess(SectionManager.this);
                        } else {
                            callback.onError("the sections could not be synced");
                        }
                    }
                });
            }
        });
    }

    /** Fetches the sections from the server now; false when it gave none. The user does this. */
    boolean syncState() {
        return false;
    }

    /** Reloads the user's state from the server; the user does this. */
    public void refresh(boolean force) {
    }

    public boolean hasActiveSection() {
        return mainSection != null;
    }

    /** Notes that cover stories are being refreshed now. */
    public void startCoverStoriesRefresh() {
        lastCoverStoriesRefresh = System.currentTimeMillis();
    }

    /** Whether an update changed the sections since the last {@link #sync()}. */
    public synchronized boolean needsSync() {
        return sectionsDirty;
    }

    /**
     * Writes what changed since the last sync: section rows and each section's pending data. The
     * observers then hear SYNC_SUCCEEDED, or SYNC_FAILED when the write failed.
     */
    public void sync() {
        boolean dirty;
        synchronized (this) {
            dirty = sectionsDirty;
            sectionsDirty = false;
        }
        try {
            if (dirty) {
                SQLiteDatabase db = db();
                db.beginTransaction();
                try {
                    for (Section section : sections) {
                        ContentValues values = new ContentValues();
                        values.put("remoteId", section.tocSection.getRemoteid());
                        values.put("descriptor", toBytes(section.tocSection));
                        db.update("sections", values, "id = ?", new String[]{String.valueOf(section.getPersistentId())});
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            for (Section section : sections) {
                section.save();
            }
        } catch (RuntimeException e) {
            FlipboardManager.log.warning("sync failed: %s", e);
            notifyObservers(AccountEvent.SYNC_FAILED, e);
            return;
        }
        notifyObservers(AccountEvent.SYNC_SUCCEEDED, null);
    }

    /** Deletes this user's rows from every table of the users database (a user who logs out). */
    void deleteStoredRows() {
        for (String table : new String[]{"sections", "accounts", "magazines", "userstate"}) {
            new UserRowsDeleter(this, table).execute();
        }
    }

    /** The account takes the place of the service's earlier one among the user's accounts; null adds nothing. */
    public void addAccount(Account account) {
        if (account == null) {
            return;
        }
        List<Account> newAccounts = new ArrayList<>();
        for (Account a : accounts) {
            if (a.getService() == null || !a.getService().equals(account.getService())) {
                newAccounts.add(a);
            }
        }
        newAccounts.add(account);
        storeAccounts(newAccounts);
        notifyObservers(AccountEvent.ADDED_ACCOUNT, account);
    }

    /** The service's account leaves the user's accounts (on this device only). */
    public void removeAccount(String service) {
        Account account = getAccount(service);
        if (account == null) {
            return;
        }
        List<Account> newAccounts = new ArrayList<>(accounts);
        newAccounts.remove(account);
        storeAccounts(newAccounts);
        notifyObservers(AccountEvent.REMOVED_ACCOUNT, account);
    }

    /** Replaces the stored accounts with these, in the same order. */
    void storeAccounts(List<Account> newAccounts) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("accounts", "uid = ?", new String[]{uid});
            List<Account> stored = new ArrayList<>();
            for (Account account : newAccounts) {
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                values.put("service", account.getService());
                values.put("serviceId", account.userService.getUserid());
                values.put("name", account.getName());
                values.put("screenName", account.getScreenName());
                values.put("descriptor", toBytes(account.userService));
                values.put("metaData", toBytes(account.meta));
                account.accountId = (int) db.insert("accounts", null, values);
                stored.add(account);
            }
            db.setTransactionSuccessful();
            accounts.clear();
            accounts.addAll(stored);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Mutes a source domain in the user's state (SocialHelper.muteDomain): the domain's items are
     * hidden from then on. No change when it is muted already.
     */
    public static final class MuteDomain implements SectionManager.UserStateUpdater {
        final SectionManager sectionManager;
        final String sourceDomain;

        public MuteDomain(SectionManager sectionManager, String sourceDomain) {
            this.sectionManager = sectionManager;
            this.sourceDomain = sourceDomain;
        }

        @Override
        public boolean update(flipboard.model.UserState.Data data) {
            if (sourceDomain == null) {
                return false;
            }
            if (data.mutedSourceDomains == null) {
                data.mutedSourceDomains = new ArrayList<>();
            }
            if (data.mutedSourceDomains.contains(sourceDomain)) {
                return false;
            }
            data.mutedSourceDomains.add(sourceDomain);
            return true;
        }
    }

    /**
     * Run on the main thread after a domain was muted (SocialHelper.muteDomain): tells the user's
     * observers that the sections changed, so the screens drop the items now hidden.
     */
    public static final class NotifySectionsChanged implements Runnable {
        final SectionManager sectionManager;

        public NotifySectionsChanged(SectionManager sectionManager) {
            this.sectionManager = sectionManager;
        }

        @Override
        public void run() {
            sectionManager.notifyObservers(SectionManager.AccountEvent.SECTIONS_CHANGED, null);
        }
    }

    /**
     * Records a reported magazine's link in the user's state (SocialHelper.FlagHelper.flagItem2, for a
     * section cover or the magazine itself). No change when it is recorded already.
     */
    public static final class RecordFlaggedMagazine implements SectionManager.UserStateUpdater {
        final SectionManager sectionManager;
        final String magazineUrl;
        final FeedItem flagged;

        public RecordFlaggedMagazine(SectionManager sectionManager, String magazineUrl, FeedItem flagged) {
            this.sectionManager = sectionManager;
            this.magazineUrl = magazineUrl;
            this.flagged = flagged;
        }

        @Override
        public boolean update(flipboard.model.UserState.Data data) {
            if (data.flaggedMagazines == null) {
                data.flaggedMagazines = new ArrayList<>();
            }
            if (data.flaggedMagazines.contains(magazineUrl)) {
                return false;
            }
            data.flaggedMagazines.add(magazineUrl);
            return true;
        }
    }

    /** Keeps the email addresses the user reported issues under in the user's state (JiraClient.ReporterName). */
    static final class KeepPreviousEmails implements SectionManager.Updater {
        final SectionManager sectionManager;
        final List<String> emails;

        KeepPreviousEmails(SectionManager sectionManager, List<String> emails) {
            this.sectionManager = sectionManager;
            this.emails = emails;
        }

        @Override
        public boolean update() {
            if (sectionManager instanceof User) {
                ((User) sectionManager).setPreviousEmails(emails);
            }
            return false;
        }
    }
}
