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
    final List<Magazine> magazines = new CopyOnWriteArrayList<>();

    public User(String uid) {
        super(uid);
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
    }

    public UserState userState() {
        return userState;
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
        if (state.state != null && state.state.data != null && state.state.data.tocSections != null) {
            setSections(state.state.data.tocSections);
        }
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("state", toBytes(state));
        values.put("lastRefresh", System.currentTimeMillis());
        db().delete("userstate", "uid = ?", new String[]{uid});
        db().insert("userstate", null, values);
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

    public boolean isLoggedIn() {
        return getAccount("flipboard") != null;
    }

    public boolean isLoggedInToService(String service) {
        return getAccount(service) != null;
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

}
