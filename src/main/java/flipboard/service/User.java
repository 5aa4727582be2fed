package flipboard.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.UserManager;

import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.model.UserService;
import flipboard.model.UserState;

import flipboard.json.JsonParser;
import rx.schedulers.Schedulers;

import java.io.Flushable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user of the app: the sections and accounts of {@link SectionManager}, plus the user's
 * magazines and the user state that the server keeps by revision (table "userstate").
 */
public class User extends SectionManager {
    private UserState userState = new UserState();
    private boolean stateLoaded;
    private Section notificationsSection;
    /** The user's own profile. */
    public final Section profileSection;
    private Section coverStories;
    /** When the user state (and the sections it lists) was last stored. */
    private long lastStateRefresh;
    /** Posts the user after each stored user state (the sections may have changed). */
    public final flipboard.toolbox.events.EventBus<User> tocUpdates = new flipboard.toolbox.events.EventBus<>();
    /** What the user hid (an item, or items matching one), what the user muted or unmuted, and other user actions. */
    public final flipboard.toolbox.events.EventBus<HideMessage> hiddenItemEvents = new flipboard.toolbox.events.EventBus<>();
    public final flipboard.toolbox.events.EventBus<SourceChange> sourceEvents = new flipboard.toolbox.events.EventBus<>();
    public final flipboard.toolbox.events.EventBus<Object> userEvents = new flipboard.toolbox.events.EventBus<>();

    /** An item hidden by the user, with the text shown in its place. */
    public static class HideMessage {
        public final FeedItem item;
        public final int stringRes;

        public HideMessage(FeedItem item, int stringRes) {
            this.item = item;
            this.stringRes = stringRes;
        }
    }

    /** Just this item is hidden. */
    public static class HideItemMessage extends HideMessage {
        public HideItemMessage(FeedItem item, int stringRes) {
            super(item, stringRes);
        }
    }

    /** Every item like this one (same author or source) is hidden. */
    public static class HideMatchingMessage extends HideMessage {
        public HideMatchingMessage(FeedItem item, int stringRes) {
            super(item, stringRes);
        }
    }

    public enum SourceChangeType { MUTED_SOURCE, UNMUTED_SOURCE }

    /** The source (domain) of item was muted or unmuted. */
    public static class SourceChange {
        public final SourceChangeType type;
        public final FeedItem item;

        public SourceChange(SourceChangeType type, FeedItem item) {
            this.type = type;
            this.item = item;
        }
    }

    /** On userEvents: the user hid an item (a group's items leave the section's pages). */
    public static class HideItemEvent {
        public final FeedItem item;

        public HideItemEvent(FeedItem item) {
            this.item = item;
        }
    }

    public User(String uid) {
        super(uid);
        profileSection = new Section("flipboard/user%2F" + uid, Section.FEED_TYPE_PROFILE, null, "flipboard", null, false);
        try (Cursor c = db().query("userstate", new String[]{"state"}, "uid = ?", new String[]{uid}, null, null, null)) {
            if (c.moveToFirst()) {
                UserState stored = fromBytes(c.getBlob(0), UserState.class);
                if (stored != null) {
                    userState = stored;
                    stateLoaded = true;
                }
            }
        }
        try (Cursor c = db().query("magazines", new String[]{"descriptor"}, "uid = ?", new String[]{uid}, null, null, "id")) {
            while (c.moveToNext()) {
                Magazine magazine = fromBytes(c.getBlob(0), Magazine.class);
                if (magazine != null) {
                    magazines.add(magazine);
                }
            }
        }
        mainSection = getCoverStories();
        // What the user said of an item from its menu (muted its source, off topic, not
        // interesting) hides it on the section pages: muting hides every item of that source.
        eventBus.events().subscribe(event -> {
            if (event instanceof ItemEvent) {
                ItemEvent itemEvent = (ItemEvent) event;
                hiddenItemEvents.post(itemEvent.itemEventType == ItemEventType.MUTED_ITEM
                        ? new HideMatchingMessage(itemEvent.item, flipboard.app.R.string.hidden_item_text_hidden)
                        : new HideItemMessage(itemEvent.item, flipboard.app.R.string.hidden_item_text_hidden));
                userEvents.post(new HideItemEvent(itemEvent.item));
            }
        });
    }

    public UserState userState() {
        return userState;
    }

    public UserState getUserState() {
        return userState;
    }

    /**
     * Makes the change to the state held (written at once), then stores the state on the server
     * over the revision held; the server's answer, with its new revision, is kept.
     */
    @Override
    public void updateUserState(UserStateUpdater updater) {
        UserState.Data data;
        synchronized (this) {
            if (userState.state == null) {
                userState.state = new UserState.State();
            }
            if (userState.state.data == null) {
                userState.state.data = new UserState.Data();
            }
            data = userState.state.data;
            if (!updater.update(data)) {
                return;
            }
            writeState();
        }
        FlapRequests.getClient().putUserState("user", userState.getRevision(), data.toString())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {
                    if (result != null && result.success) {
                        storeState(result);
                    }
                }, error -> FlipboardManager.log.warning("user state put failed: %s", error));
    }

    public boolean isStateLoaded() {
        return stateLoaded;
    }

    /** Fetches the user state when the server has a newer revision than the one held. */
    public void checkStateRevision(int revision) {
        if (!stateLoaded || revision > userState.getRevision()) {
            fetchState();
        }
    }

    /** Reloads the user state from the server; without force, only when none is held yet. */
    public void refresh(boolean force) {
        if (force || !stateLoaded) {
            fetchState();
        }
    }

    /** Back in front: a signed-in user's state is fetched again, as it may have changed elsewhere. */
    public void refreshOnForeground() {
        if (!isAnonymous()) {
            refresh(true);
        }
    }

    /** What holds the user's pending writes: flushing it writes them (see {@link #sync()}). */
    public Flushable getStore() {
        return this::sync;
    }

    /** Back online: the user state is fetched if none is held yet. */
    public void onNetworkConnected() {
        refresh(false);
    }

    private void fetchState() {
        FlapRequests.getClient().getUserState("user")
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {
                    if (result != null && result.success) {
                        storeState(result);
                    }
                }, error -> FlipboardManager.log.warning("user state fetch failed: %s", error));
    }

    /**
     * Fetches the user state now (on the calling thread) and stores it; false when the server
     * gave none.
     */
    boolean syncState() {
        UserState result = FlapRequests.getClient().getUserState("user").toBlocking().first();
        if (result == null || !result.success) {
            return false;
        }
        storeState(result);
        return true;
    }

    /** The state also lists the user's sections, which become the user's sections. */
    private synchronized void storeState(UserState state) {
        userState = state;
        stateLoaded = true;
        lastStateRefresh = System.currentTimeMillis();
        if (state.state != null && state.state.data != null && state.state.data.tocSections != null) {
            setSections(state.state.data.tocSections);
        }
        writeState();
        tocUpdates.post(this);
    }

    /** Whether the user state is due to be fetched again at now: never stored, or 15 minutes old. */
    public boolean isUpdateNeeded(long now) {
        return !stateLoaded || now - lastStateRefresh > 15 * 60 * 1000L;
    }

    /** Signed in with no Flipboard account (anonymous). */
    public boolean isSignedOut() {
        return isAnonymous();
    }

    /** Set up: the user has sections (first launch made them). */
    public boolean isSetUp() {
        return !getSections().isEmpty();
    }

    /** The user's section for the link, or a new one for it. */
    public Section getSectionForLink(flipboard.model.FeedSectionLink link) {
        Section section = findSection(link.remoteid);
        return section != null ? section : new Section(link);
    }

    /** Sections shown without being the user's, by remote id, while some screen still holds them. */
    private final java.util.Map<String, java.lang.ref.WeakReference<Section>> shownSections = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The user's section with this remote id, else the one a screen shows now (so that a screen
     * opened from it, such as the magazine's contributors, sees what it loaded), else a new one made
     * of these fields.
     */
    public Section findOrCreateSection(String remoteId, String feedType, String title, String service, String imageUrl) {
        Section section = findSection(remoteId);
        java.lang.ref.WeakReference<Section> shown = shownSections.get(remoteId);
        if (section == null && shown != null) {
            section = shown.get();
        }
        if (section == null) {
            section = new Section(remoteId, feedType, title, service, imageUrl, false);
            shownSections.put(remoteId, new java.lang.ref.WeakReference<>(section));
        }
        return section;
    }

    /** The user's magazine with this target (or remote id). */
    public Magazine getMagazine(String target) {
        for (Magazine magazine : magazines) {
            if (target != null && (target.equals(magazine.magazineTarget) || target.equals(magazine.remoteid))) {
                return magazine;
            }
        }
        return null;
    }

    /** All the user's magazines; those the user made; those of others that the user contributes to. */
    public List<Magazine> getSubscribedMagazines() {
        return magazines;
    }

    public List<Magazine> getOwnedMagazines() {
        List<Magazine> owned = new ArrayList<>();
        for (Magazine magazine : magazines) {
            if (magazine.author == null || magazine.author.userid == null || magazine.author.userid.equals(uid)) {
                owned.add(magazine);
            }
        }
        return owned;
    }

    public List<Magazine> getContributedMagazines() {
        List<Magazine> contributed = new ArrayList<>(magazines);
        contributed.removeAll(getOwnedMagazines());
        return contributed;
    }

    /** Keeps a changed magazine (title, description, visibility) in the user's list and table. */
    public synchronized void saveMagazine(Magazine changed) {
        List<Magazine> updated = new ArrayList<>();
        for (Magazine magazine : magazines) {
            updated.add(magazine.magazineTarget != null && magazine.magazineTarget.equals(changed.magazineTarget) ? changed : magazine);
        }
        updateMagazines(updated);
    }

    /** Sends the magazine's title, description and settings, as it now holds them, to the server. */
    public void updateMagazine(Magazine magazine, FlapApi.Callback<java.util.Map<String, Object>> callback) {
        FlipboardManager.instance.editMagazine(this, magazine, new FlapApi.Callback<java.util.Map<String, Object>>() {
            @Override
            public void onSuccess(java.util.Map<String, Object> result) {
                retitle(magazine.remoteid, magazine.title);
                callback.onSuccess(result);
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

    /** The sections of the magazine (the user's and the favorites) take its new title, and sectionTitleBus tells of it. */
    private void retitle(String remoteId, String title) {
        List<Section> held = new ArrayList<>(getSections());
        held.addAll(flipboard.io.MessageBus.INSTANCE.getFavoriteSections());
        for (Section section : held) {
            if (remoteId != null && section.matchesRemoteId(remoteId)) {
                section.tocSection.setTitle(title);
                flipboard.model.SectionTitleBus.sectionTitleBus.post(section.tocSection);
            }
        }
    }

    /** Adds a newly made magazine at the end of the user's list and table. */
    public synchronized void addMagazine(Magazine magazine) {
        List<Magazine> updated = new ArrayList<>(magazines);
        updated.add(magazine);
        updateMagazines(updated);
    }

    /** Drops the user state held, here and in the table; the next refresh takes the server's. */
    public synchronized void clearUserState() {
        userState = new UserState();
        stateLoaded = false;
        db().delete("userstate", "uid = ?", new String[]{uid});
    }

    /** Starts over from the server: the user state and the magazines are fetched again. */
    public void resetSession() {
        refresh(true);
        fetchMagazines();
    }

    private void writeState() {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("state", toBytes(userState));
        values.put("lastRefresh", System.currentTimeMillis());
        db().delete("userstate", "uid = ?", new String[]{uid});
        db().insert("userstate", null, values);
    }

    /**
     * Follows the section: it becomes one of the user's sections, the ad's follow metric is
     * tracked, and the user state that lists the sections goes to the server.
     */
    public void followSection(Section section, String navFrom, String metric, flipboard.model.Ad ad) {
        Section followed = addSection(section, navFrom);
        if (metric != null) {
            AdMetrics.track(metric, ad, false);
        }
        new SectionEventData(AccountEvent.SECTION_ADDED, this, followed).subject.notifyObservers(followed);
        eventBus.post(new SectionEventData(AccountEvent.SECTIONS_CHANGED, this, null));
        putSections(followed);
    }

    /** Unfollows the section: the reverse of {@link #followSection}. */
    public void unfollowSection(Section section, String navFrom, String metric, flipboard.model.Ad ad) {
        section.tocSection.setFollowingAuthor(false);
        if (!removeSection(section)) {
            return;
        }
        if (metric != null) {
            AdMetrics.track(metric, ad, false);
        }
        new SectionEventData(AccountEvent.SECTION_REMOVED, this, section).subject.notifyObservers(section);
        eventBus.post(new SectionEventData(AccountEvent.SECTIONS_CHANGED, this, null));
    }

    /** Removes the section, and the user state that lists the sections goes to the server. */
    @Override
    public boolean removeSection(Section section) {
        if (!super.removeSection(section)) {
            return false;
        }
        putSections(section);
        return true;
    }

    /** Writes each of the user's sections, and the user state that lists them goes to the server. */
    @Override
    public void saveSections() {
        super.saveSections();
        putSections(null);
    }

    /**
     * The user state, listing the user's sections now, goes to the server (after the state is
     * fetched when none is held). A put over a revision the server no longer holds (another put
     * came first) is refused with the server's state: that is held, and the sections go again over
     * its revision. When it could not be written, the event bus tells SYNC_FAILED for the section
     * that changed.
     */
    void putSections(Section changed) {
        FlipboardManager.observableOnIo(() -> {
            if (!stateLoaded && !syncState()) {
                new SectionEventData(AccountEvent.SYNC_FAILED, this, changed).subject.notifyObservers(changed);
                return;
            }
            UserState state;
            synchronized (this) {
                state = userState;
                if (state.state == null) {
                    state.state = new UserState.State();
                }
                if (state.state.data == null) {
                    state.state.data = new UserState.Data();
                }
                List<flipboard.model.TocSection> toc = new ArrayList<>();
                for (Section section : getSections()) {
                    toc.add(section.tocSection);
                }
                state.state.data.tocSections = toc;
            }
            FlipboardManager.instance.putUserState(this, state, new FlapApi.Callback<UserState>() {
                @Override
                public void onSuccess(UserState result) {
                    synchronized (User.this) {
                        if (result.state != null) {
                            userState = result;
                            writeState();
                        }
                    }
                    if (!result.success && result.state != null && result.getRevision() != state.getRevision()) {
                        putSections(changed);
                    } else if (!result.success) {
                        onError(result.errormessage);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    FlipboardManager.log.warning("user state put failed: %s", errorMessage);
                    new SectionEventData(AccountEvent.SYNC_FAILED, User.this, changed).subject.notifyObservers(changed);
                }
            });
        });
    }

    /** The user's notifications (follows, comments, shares), as a section that is not one of the user's sections. */
    public synchronized Section getNotificationsSection() {
        if (notificationsSection == null) {
            notificationsSection = new Section(Section.NOTIFICATIONS_ID, null, null, "flipboard", null, false);
        }
        return notificationsSection;
    }

    /** The section of the magazine that a link names: the user's own, else one made for the link. */
    public Section findMagazine(flipboard.model.FeedSectionLink link) {
        Section section = getSection(link.remoteid);
        return section != null ? section : new Section(link);
    }

    /** Items whose author the user muted are not shown as section covers. */
    public boolean isMuted(FeedItem item) {
        UserState.Data data = userState.state != null ? userState.state.data : null;
        if (data == null || data.mutedAuthors == null) {
            return false;
        }
        FeedItem primary = item.getPrimaryItem();
        for (UserState.MutedAuthor muted : data.mutedAuthors) {
            if (muted.authorUsername != null && muted.authorUsername.equals(primary.getAuthorUsername())
                    && (muted.serviceName == null || muted.serviceName.equals(primary.getService()))) {
                return true;
            }
        }
        return false;
    }

    /** Mutes the authors (their items are hidden) and stores it with the user's state. */
    public void muteAuthors(final List<UserState.MutedAuthor> authors) {
        updateUserState(new UserStateUpdater() {
            @Override
            public boolean update(UserState.Data data) {
                if (data.mutedAuthors == null) {
                    data.mutedAuthors = new ArrayList<>();
                }
                boolean changed = false;
                for (UserState.MutedAuthor author : authors) {
                    if (author.authorUsername != null && !isMutedIn(author.authorUsername, data)) {
                        data.mutedAuthors.add(author);
                        changed = true;
                    }
                }
                return changed;
            }
        });
    }

    private static boolean isMutedIn(String username, UserState.Data data) {
        for (UserState.MutedAuthor muted : data.mutedAuthors) {
            if (username.equals(muted.authorUsername)) {
                return true;
            }
        }
        return false;
    }

    /** Counts the user's likes (less the ones taken back) in the preferences. */
    public void recordLike(boolean liked) {
        addToCount("local_like_count", liked ? 1 : -1);
    }

    /** Counts an item that the user flipped into a magazine. */
    public void recordFlip() {
        addToCount("local_flip_count", 1);
    }

    /** Adds to the count kept in the preferences under the key; the event bus tells the profile's metrics. */
    private void addToCount(String key, int change) {
        android.content.SharedPreferences prefs = FlipboardManager.getPreferences();
        prefs.edit().putInt(key, Math.max(0, prefs.getInt(key, 0) + change)).apply();
        eventBus.post(new SectionEventData(AccountEvent.METRICS_CHANGED, this, null));
    }

    /** Items the user hid: those of muted authors and of muted source domains. */
    public boolean isItemHidden(FeedItem item) {
        UserState.Data data = userState.state != null ? userState.state.data : null;
        String domain = item.getPrimaryItem().getSourceDomain();
        return isMuted(item) || (domain != null && data != null && data.mutedSourceDomains != null
                && data.mutedSourceDomains.contains(domain));
    }

    /** The email addresses the user reported issues under (latest first), or null when none is kept. */
    public List<String> getPreviousEmails() {
        UserState.Data data = userState.state != null ? userState.state.data : null;
        return data == null || data.previousEmails == null ? null : new ArrayList<>(data.previousEmails);
    }

    /** Keeps the addresses in the user's state. */
    public synchronized void setPreviousEmails(List<String> emails) {
        if (userState.state == null) {
            userState.state = new UserState.State();
        }
        if (userState.state.data == null) {
            userState.state.data = new UserState.Data();
        }
        userState.state.data.previousEmails = new ArrayList<>(emails);
        writeState();
    }

    /** Whether the user muted the Flipboard user with this id (their pushes are not shown). */
    public boolean isUserMuted(String userId) {
        UserState.Data data = userState.state != null ? userState.state.data : null;
        if (data == null || data.mutedAuthors == null || userId == null) {
            return false;
        }
        for (UserState.MutedAuthor muted : data.mutedAuthors) {
            if (userId.equals(muted.authorID) && (muted.serviceName == null || "flipboard".equals(muted.serviceName))) {
                return true;
            }
        }
        return false;
    }

    /** A user with an account of their own (signed in), as against a new one on the first launch. */
    public boolean isExistingUser() {
        return isLoggedIn();
    }

    /** Only a signed-in user has notifications (of likes, comments and follows) to show. */
    public boolean hasNotifications() {
        return isLoggedIn();
    }

    public boolean isLoggedInToService(String service) {
        return getAccount(service) != null;
    }

    /** The id of the service the user saves items to for later reading, or null when the user has none. */
    public String getReadLaterServiceId() {
        flipboard.model.ConfigService service = getReadLaterService();
        return service != null ? service.id : null;
    }

    /** The config of the service the user saves items to for later reading, or null when the user has none. */
    public flipboard.model.ConfigService getReadLaterService() {
        for (Account account : accounts) {
            if (account.meta.isReadLaterService) {
                return FlipboardManager.getConfigService(account.getService());
            }
        }
        return null;
    }

    /** Whether only followers the user approves see the user's profile; persist() keeps it. */
    public boolean privateProfile = FlipboardManager.getPreferences().getBoolean("private_profile", false);

    public void persist() {
        FlipboardManager.getPreferences().edit().putBoolean("private_profile", privateProfile).apply();
    }

    /** The pages of the user's account on the service that can be opened: its profile page, under the account's name. */
    public List<flipboard.model.WebLink> getWebLinks(String service) {
        List<flipboard.model.WebLink> links = new ArrayList<>();
        Account account = getAccount(service);
        if (account != null && account.userService.getProfileURL() != null) {
            links.add(new flipboard.model.WebLink(String.valueOf(account.userService.getName()), account.userService.getProfileURL()));
        }
        return links;
    }

    /** For usage events on a paywalled partner's section: whether the user signed in to the partner. */
    public String getPaywallStatus(String service) {
        return isLoggedInToService(service) ? "signed_in" : "signed_out";
    }

    /** The user's paid level with the partner ("none" when not signed in or not given). */
    public String getPaywallAccessLevel(String service) {
        Account account = getAccount(service);
        String level = account != null && account.userService != null ? account.userService.getSubscriptionLevel() : null;
        return level != null ? level : "none";
    }

    /** True for a restricted profile of the device, which may not use other accounts. */
    public boolean isRestricted() {
        UserManager userManager = (UserManager) FlipboardManager.INSTANCE.context.getSystemService(Context.USER_SERVICE);
        return userManager != null && userManager.getUserRestrictions().getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
    }

    /**
     * The services the server lists for the user become the user's accounts. An account keeps
     * its meta (tokens, share targets); nothing is written when nothing changed. Observers hear
     * of each account added, changed or removed.
     */
    public void updateServices(List<UserService> myServices, List<UserService> myReadLaterServices) {
        List<Account> newAccounts = new ArrayList<>();
        addAccounts(newAccounts, myServices, false);
        addAccounts(newAccounts, myReadLaterServices, true);
        if (!newAccounts.equals(accounts)) {
            List<Account> oldAccounts = new ArrayList<>(accounts);
            storeAccounts(newAccounts);
            for (Account account : newAccounts) {
                Account old = null;
                for (Account a : oldAccounts) {
                    if (a.getService() != null && a.getService().equals(account.getService())) {
                        old = a;
                    }
                }
                if (old == null) {
                    notifyObservers(AccountEvent.ADDED_ACCOUNT, account);
                } else if (!old.equals(account)) {
                    notifyObservers(AccountEvent.CHANGED_ACCOUNT, account);
                }
            }
            for (Account old : oldAccounts) {
                if (getAccount(old.getService()) == null) {
                    notifyObservers(AccountEvent.REMOVED_ACCOUNT, old);
                }
            }
        }
    }

    private void addAccounts(List<Account> to, List<UserService> services, boolean readLater) {
        if (services == null) {
            return;
        }
        for (UserService service : services) {
            Account existing = getAccount(service.getService());
            Account account = new Account(service);
            if (existing != null) {
                account.meta = existing.meta;
            } else {
                account.meta.isReadLaterService = readLater;
            }
            to.add(account);
        }
    }

    @Override
    public void setUserId(String userId) {
        updateUserId(userId);
    }

    /** Moves this user's stored rows and the saved uid to the id the server gave. */
    public synchronized void updateUserId(String newUid) {
        String oldUid = uid;
        uid = newUid;
        ContentValues values = new ContentValues();
        values.put("uid", newUid);
        for (String table : new String[]{"sections", "accounts", "magazines", "userstate"}) {
            db().update(table, values, "uid = ?", new String[]{oldUid});
        }
        FlipboardManager.getPreferences().edit().putString("uid", newUid).apply();
    }

    public Magazine getMagazineByRemoteId(String remoteId) {
        for (Magazine magazine : magazines) {
            if (magazine.remoteid != null && magazine.remoteid.equals(remoteId)) {
                return magazine;
            }
        }
        return null;
    }

    public Magazine findMagazine(String remoteId) {
        return getMagazineByRemoteId(remoteId);
    }

    /** The user's board whose feed is remoteId (its section's descriptor), null when the user has no such board. */
    public flipboard.model.TocSection findBoard(String remoteId) {
        Section section = getSection(remoteId);
        return section != null && section.isBoard() ? section.tocSection : null;
    }

    public List<Magazine> getMagazines() {
        return magazines;
    }

    /** The magazines the server lists become the user's, in the table too; nothing is written when none changed. */
    public synchronized void updateMagazines(List<Magazine> newMagazines) {
        if (newMagazines == null || JsonParser.toJson(newMagazines).equals(JsonParser.toJson(magazines))) {
            return;
        }
        db().beginTransaction();
        try {
            db().delete("magazines", "uid = ?", new String[]{uid});
            for (Magazine magazine : newMagazines) {
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                values.put("descriptor", toBytes(magazine));
                db().insert("magazines", null, values);
            }
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
        magazines.clear();
        magazines.addAll(newMagazines);
    }

    /**
     * Asks the server for a signed-in user's info, in the background: the magazines (and
     * services) it lists become the user's (UserInfoUpdateAction).
     */
    public void fetchMagazines() {
        if (isAnonymous()) {
            return;
        }
        FlapRequests.getClient().userInfo()
                .subscribeOn(Schedulers.io())
                .filter(info -> info != null && info.success)
                .map(info -> info.userInfo != null ? info.userInfo : info)
                .subscribe(UserInfoUpdateAction.INSTANCE, error -> FlipboardManager.log.warning("magazines fetch failed: %s", error));
    }

    /** The cover stories section: the user's own, else one made for it (kept until the user has one). */
    public synchronized Section getCoverStories() {
        Section section = getSection(Section.COVER_STORIES_ID);
        if (section == null) {
            if (coverStories == null) {
                coverStories = new Section(Section.COVER_STORIES_ID, null, null, "flipboard", null, false);
            }
            section = coverStories;
        }
        return section;
    }

    /** Told how fetching the user's info again went. */
    public interface Callback extends FlapApi.Callback<SectionManager> {
    }

    /** Fetches the user's info again (accounts, magazines); the callback, when given, hears how it went. */
    public void refreshUserInfo(final Callback callback) {
        loadAccounts(new FlapApi.Callback<SectionManager>() {
            @Override
            public void onSuccess(SectionManager result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (callback != null) {
                    callback.onError(errorMessage);
                }
            }
        });
    }

}
