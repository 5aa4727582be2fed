/*
 * Handles a broadcast carrying a user identity, either a uid/tuuid pair or an OAuth token,
 * optionally with news categories, and brings the app's user into line with it. A token is first
 * exchanged for userid, udid and tuuid through TokenConverter, and syncUserState then runs on the
 * main thread. A uid/tuuid pair goes straight to syncUserState. syncUserState either broadcasts
 * the app's own userid back when the two differ, adds the service's account section when they
 * match, or, when the app has no userid, stores the ids, switches user and adds category sections.
 * The oauthToken field carries state from onReceive into syncUserState.
 */
package flipboard.sstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import flipboard.app.AppInfo;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.Account;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.toolbox.DataObservable;
import flipboard.toolbox.MathUtil;
import flipboard.util.FlipboardUtils;
import flipboard.util.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SstreamBroadcastReceiver extends BroadcastReceiver {
    /**
     * Set from each broadcast and read again in syncUserState, where only a null value (the uid
     * path) clears the first-launch state.
     */
    private String oauthToken = null;

    public static final Log2 LOG = Log2.getLogger("sstream");

    @Override
    public void onReceive(Context context, Intent intent) {
        final String uid = intent.getStringExtra("uid");
        final String tuuid = intent.getStringExtra("tuuid");
        final String serviceName = intent.getStringExtra("logged_in_to_service");
        this.oauthToken = intent.getStringExtra("oauth_token");
        // Categories are read only when sync_categories is true. They are lowercased with
        // Locale.US to match the lowercased first-run section titles they are compared with later.
        boolean shouldSyncCategories = intent.getBooleanExtra("sync_categories", false);
        final List<String> categories = new ArrayList<>();
        if (shouldSyncCategories) {
            ArrayList<String> categoryArray = intent.getStringArrayListExtra("news_stream_categories");
            if (categoryArray != null) {
                for (String category : categoryArray) {
                    categories.add(category.toLowerCase(Locale.US));
                }
            }
        }
        Log2.log(Log2.LogLevel.DEBUG, "api broadcast received, uid: %s, tuuid %s, serviceName %s, oauthToken %s", uid, Log2.truncate(6, tuuid), serviceName, Log2.truncate(6, oauthToken));
        final SectionManager sectionManager = FlipboardManager.instance.getUser();
        // A token takes precedence: the uid and tuuid extras are then ignored, and the ids come
        // from the conversion response instead.
        if (oauthToken != null) {
            Log2.log(Log2.LogLevel.DEBUG, "Converting token to userid, session id tuple ...");
            FlipboardManager.instance.new TokenConverter(sectionManager).convertToken(oauthToken, new FlapApi.Callback() {
                @Override
                public void onSuccess(Object result) {
                    Map response = (Map) result;
                    Log2.main.info("ConvertToken success %s", response.keySet());
                    final String userid = MathUtil.getMapValue(response, "userid");
                    final String udid = MathUtil.getMapValue(response, "udid");
                    String tuuid = MathUtil.getMapValue(response, "tuuid");
                    Log2.log(Log2.LogLevel.DEBUG, "ConvertToken success. Userid is %s", userid);
                    // On the main thread, as a broadcast with a uid has it: the down sync that switchUser starts
                    // there then comes after the categories, whichever thread answered.
                    FlipboardManager.postToMainThread(() -> syncUserState(sectionManager, userid, udid, tuuid, serviceName, categories));
                }

                @Override
                public void onError(String errorMessage) {
                    // On failure nothing is synced; the error is only logged.
                    Log2.main.warn("ConvertToken failure %s", errorMessage);
                    Log2.log(Log2.LogLevel.ERROR, "ConvertToken failure %s", errorMessage);
                }
            });
        } else if (uid != null && tuuid != null) {
            Log2.log(Log2.LogLevel.DEBUG, "Received userid without authtoken, session id tuple, now sync user ...");
            // On this path the udid comes from the app, not the broadcast, and syncUserState runs
            // directly on the thread calling onReceive.
            String udid = FlipboardManager.getUdid();
            syncUserState(sectionManager, uid, udid, tuuid, serviceName, categories);
        } else {
            Log2.log(Log2.LogLevel.ERROR, "no user info found to sync user state");
        }
    }

    final void syncUserState(final SectionManager sectionManager, final String userid,
                             final String udid, final String tuuid,
                             final String serviceName, final List<String> categories) {
        // An app that already has a userid is never switched to another user here.
        if (sectionManager.hasUserId()) {
            // app has userid
            if (userid == null || !sectionManager.getUserId().equals(userid)) {
                Log2.log(Log2.LogLevel.DEBUG, "Userid synced from api is %s, but app already has userid %s, fire SStream intent to sync app userid %s", Log2.truncate(3, userid), sectionManager.getUserId(), sectionManager.getUserId());
                FlipboardUtils.broadcastUserSync(sectionManager.getUserId(), FlipboardManager.getTuuid(), null, false);
            } else {
                syncAccountSection(sectionManager, serviceName, "sstream_default");
                Log2.log(Log2.LogLevel.DEBUG, "Userid synced from api is the same as app userid. Add new service %s", serviceName);
            }
        } else {
            Log2.log(Log2.LogLevel.DEBUG, "App does not have userid yet. Setting it up ...");
            // app doesn't have userid yet, set it up and add categories
            if (oauthToken == null) {
                FlipboardManager.clearFirstLaunch();
            }
            // a userid of "0" skips the down sync
            if (userid != null && !userid.equals("0")) {
                // move uid to shared prefs
                AppInfo.instance.getApplication().getSharedPreferences("uid-prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString("tuuid", tuuid)
                        .putString("udid", udid)
                        .apply();
                // The ids are stored both in the uid-prefs file and on FlipboardManager, tagged
                // with the source "Sstream", before the userid is set. switchUser receives the
                // section manager cast to User, so it must be a User instance.
                FlipboardManager.instance.setTuuidFromSource("Sstream", tuuid);
                FlipboardManager.instance.setUdidFromSource("Sstream", udid);
                sectionManager.setUserId(userid);
                FlipboardManager.instance.switchUser((flipboard.service.User) sectionManager);
                // The observer adds the service's account section once a down sync reports
                // SYNC_SUCCEEDED. It stays registered, so every later SYNC_SUCCEEDED event calls
                // syncAccountSection again.
                sectionManager.addObserver(new DataObservable() {
                    @Override
                    public void onChanged(Object source, Object key, Object value) {
                        if (((SectionManager.AccountEvent) key) == SectionManager.AccountEvent.SYNC_SUCCEEDED) {
                            Log2.log(Log2.LogLevel.DEBUG, "App down sync succeeded");
                            syncAccountSection(sectionManager, serviceName, "sstream_default");
                        }
                    }
                });
                LOG.info("SstreamBroadcastReceiver: Down sync");
            }

            // if needed, add categories from api
            if (categories != null && categories.size() > 0) {
                ConfigFirstLaunch configFirstLaunch = FlipboardManager.getFirstLaunchConfig();
                if (configFirstLaunch != null) {
                    int numCategoriesAdded = 0;
                    if (!categories.isEmpty()) {
                        // Each first-run section whose lowercased title is in the broadcast list
                        // is added and marked active. With 2 matches, addFirstLaunchSections is
                        // then called with 2 to fill in the rest; 3 or more matches return early
                        // and add no defaults.
                        for (FirstRunSection section : configFirstLaunch.SectionsToChooseFrom) {
                            if (categories.contains(section.title.toLowerCase(Locale.US))) {
                                numCategoriesAdded++;
                                Section s = new Section(section, section.title);
                                sectionManager.addSection(s, true, true, "sstream_default", null);
                                s.wasActive = true;
                            }
                        }
                        if (numCategoriesAdded >= 3) {
                            return;
                        }
                    }
                    sectionManager.addFirstLaunchSections(configFirstLaunch, numCategoriesAdded, "sstream_default");
                }
            }
        }
    }

    /**
     * Does nothing for a null service. Otherwise it reloads the accounts and, on success, adds an
     * active section for that service's account, tagged with the given source; a service with no
     * account, or a failed load, adds nothing.
     */
    final void syncAccountSection(final SectionManager sectionManager, final String service, final String sstreamService) {
        if (service != null) {
            sectionManager.loadAccounts(new FlapApi.Callback() {
                @Override
                public void onSuccess(Object result) {
                    Account account = sectionManager.getAccountByService(service);
                    if (account != null) {
                        Section accountSection = new Section(account.userService);
                        accountSection.wasActive = true;
                        sectionManager.addSection(accountSection, sstreamService);
                    }
                }

                @Override
                public void onError(String errorMessage) {

                }
            });
        }
    }
}
