/*
 * Wraps one signed-in service account: a UserService descriptor for identity and profile data,
 * plus a Meta object holding tokens, the read-later flag and the selected share targets. Accounts
 * come either from a live UserService or from a stored database row. The row constructor reads
 * either the JSON descriptor form or falls back to separate columns and a key/value meta blob. The
 * getters let the account act as a content drawer item, and static helpers map the "nytimes" and
 * "ft" service names to subscription alert strings. Meta changes are announced through
 * notifyMetaModified, which raises the modified flag and posts a META_MODIFIED event on the IO
 * path.
 */
package flipboard.service;

import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.e.BaseModel;
import flipboard.e.JsonParser;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.UserService;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.StringUtil;

import java.util.List;
import java.util.Map;

public final class Account implements ContentDrawerListItem, SectionContainer {
    public UserService userService;
    /**
     * Row id from the database; set only by the row constructor and left at 0 for accounts built
     * from a UserService.
     */
    int accountId;
    /**
     * Starts as an empty Meta, so a stored row with a descriptor but no metaData keeps the default
     * values.
     */
    public Meta meta = new Meta();

    public Account(UserService userService) {
        this.userService = userService;
    }

    /**
     * The event fires only when the flag differs from the new Meta's default of false, so passing
     * false never notifies observers.
     */
    public Account(UserService userService, boolean isReadLaterService) {
        this(userService);
        if (this.meta.isReadLaterService != isReadLaterService) {
            this.meta.isReadLaterService = isReadLaterService;
            notifyMetaModified();
        }
    }

    /**
     * Builds an account from a stored row; a non-null descriptor blob marks the row as using the
     * JSON schema for both identity and meta.
     */
    public Account(DatabaseRow model) {
        this((UserService) null);
        this.accountId = model.getInt("id");
        byte[] descriptorData = model.getBytes("descriptor");
        boolean isCurrentSchema;
        if (descriptorData != null) {
            isCurrentSchema = true;
        } else {
            isCurrentSchema = false;
        }
        if (isCurrentSchema) {
            this.userService = JsonParser.fromBytes(descriptorData, UserService.class);
        }
        // Falls back to the plain columns when the row has no descriptor or the descriptor parses
        // to null; the remaining constructor arguments stay null, false or 0.
        if (this.userService == null) {
            this.userService = new UserService(model.getString("email"), model.getString("name"), model.getString("profile"), null, model.getString("screenName"), model.getString("service"), model.getString("serviceId"), null, null, false, 0L, null, null, null, false, null, null);
        }
        byte[] metaData = model.getBytes("metaData");
        // For JSON-schema rows, a null metaData blob leaves the default Meta in place and no event
        // is posted.
        if (isCurrentSchema) {
            if (metaData != null) {
                this.meta = JsonParser.fromBytes(metaData, Meta.class);
                return;
            }
            return;
        }
        // Rows without a descriptor keep their meta in the older key/value form
        MetaReader reader = new MetaReader(this);
        reader.load(metaData);
        this.meta.isReadLaterService = MathUtil.getBoolean(reader.getValues(), "isReadLaterService", false);
        this.meta.selectedShareTargets = MathUtil.getMap(reader.getValues(), "selectedShareTargets");
        // Only the converted legacy path marks the meta modified and announces it to observers.
        notifyMetaModified();
    }

    @Override
    public String toString() {
        return StringUtil.format("Account[%s:%s: %s: meta=%s]", this.userService.getService(), this.userService.getUserid(), this.userService.getScreenname(), this.meta);
    }

    public String getScreenName() {
        return this.userService.getScreenname();
    }

    public String getProfileImageUrl() {
        return this.userService.getProfileImageUrl();
    }

    public boolean matchesService(String service, String userid) {
        // Null arguments give false rather than matching a null service or user id.
        return service != null && userid != null && service.equals(this.userService.getService()) && userid.equals(this.userService.getUserid());
    }

    public String getAccountKey() {
        // Joins the service and the user id with a colon, so service "svc" and id "42" give
        // "svc:42".
        return this.userService.getService() + ':' + this.userService.getUserid();
    }

    @Override
    public boolean equals(Object other) {
        // Meta equality ignores the tokens, so two accounts with the same descriptor, read-later
        // flag and share targets are equal even if their tokens differ.
        return (other instanceof Account) && this.userService.equals(((Account) other).userService) && MathUtil.objectsEqual(this.meta, ((Account) other).meta);
    }

    @Override
    public int hashCode() {
        int i;
        // Combines the two hashes as (userServiceHash + 205) * 41 + metaHash, using 0 for a null
        // part; it draws only on fields that equals also compares.
        int hashCode = (this.userService != null ? this.userService.hashCode() : 0) + 205;
        if (this.meta != null) {
            i = this.meta.hashCode();
        } else {
            i = 0;
        }
        return (hashCode * 41) + i;
    }

    /**
     * Each alert helper returns a string resource id for "nytimes" or "ft" and 0 for any other
     * service, so callers must treat 0 as no message.
     */
    public static int getLimitedAccessMessage(String service) {
        if ("nytimes".equals(service)) {
            return R.string.nyt_limited_access_alert_message;
        }
        if ("ft".equals(service)) {
            return R.string.ft_login_free_user_limited_access_alert_message;
        }
        return 0;
    }

    public static int getSubscriptionAlertTitle(String service) {
        if ("nytimes".equals(service)) {
            return R.string.subscription_required_alert_title;
        }
        if ("ft".equals(service)) {
            return R.string.upgrade_alert_title;
        }
        return 0;
    }

    public static int getStandardLimitedAccessMessage(String service) {
        if ("nytimes".equals(service)) {
            return R.string.nyt_limited_access_alert_message;
        }
        if ("ft".equals(service)) {
            return R.string.ft_login_standard_user_limited_access_alert_message;
        }
        return 0;
    }

    /**
     * For "ft", the free-user flag picks between the generic upgrade title and the standard-user
     * title; "nytimes" gets the upgrade title regardless of the flag.
     */
    public static int getUpgradeAlertTitle(String service, boolean isFreeUser) {
        if ("nytimes".equals(service)) {
            return R.string.upgrade_alert_title;
        }
        if ("ft".equals(service)) {
            if (isFreeUser) {
                return R.string.upgrade_alert_title;
            }
            return R.string.ft_login_standard_user_limited_access_alert_title;
        }
        return 0;
    }

    @Override
    public String getName() {
        return this.userService.getName();
    }

    @Override
    public String getDescription() {
        return this.userService.getScreenname();
    }

    @Override
    public String getIcon() {
        return this.userService.getProfileImageUrl();
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean isInvisible() {
        return false;
    }

    @Override
    public void setIsInvisible(boolean isInvisible) {
    }

    @Override
    public String getTitle() {
        return this.userService.getName();
    }

    @Override
    public void setTitle(String title) {
        // Titles come from the UserService name and cannot be overwritten.
        throw new RuntimeException("Cannot set title on an account!");
    }

    @Override
    public String getService() {
        return this.userService.getService();
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public int getItemType() {
        return 2;
    }

    @Override
    public String getStorageKey() {
        return "accounts";
    }

    @Override
    public int getAccountId() {
        return this.accountId;
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    public static boolean hasSubscriptionSupport(String service) {
        return "nytimes".equals(service) || "ft".equals(service);
    }

    public boolean hasSubscription() {
        // Only "nytimes" and "ft" can report a subscription, and any level other than "none"
        // counts, including null: an "ft" account with no level returns true.
        if ("nytimes".equals(this.userService.getService())) {
            if ("none".equals(this.userService.getSubscriptionLevel())) {
                return false;
            }
            return true;
        } else if (!"ft".equals(this.userService.getService())) {
            return false;
        } else {
            if ("none".equals(this.userService.getSubscriptionLevel())) {
                return false;
            }
            return true;
        }
    }

    public boolean hasPaidSubscription() {
        // For "nytimes" the level must cover the current device: on a phone "all" or "smartphone",
        // otherwise "all" or "tablet", so "smartphone" on a tablet returns false. "ft" needs
        // "premium", and every other service accepts any non-null level other than "none".
        boolean z = true;
        if ("nytimes".equals(this.userService.getService())) {
            boolean all;
            String subscriptionLevel;
            if (AppInfo.isPhone()) {
                all = "all".equals(this.userService.getSubscriptionLevel());
                subscriptionLevel = this.userService.getSubscriptionLevel();
                if (all || "smartphone".equals(subscriptionLevel)) {
                    return true;
                }
                return false;
            }
            all = "all".equals(this.userService.getSubscriptionLevel());
            subscriptionLevel = this.userService.getSubscriptionLevel();
            if (all || "tablet".equals(subscriptionLevel)) {
                return true;
            }
            return false;
        } else if ("ft".equals(this.userService.getService())) {
            if (!"premium".equals(this.userService.getSubscriptionLevel())) {
                z = false;
            }
            return z;
        } else if (this.userService.getSubscriptionLevel() == null || "none".equals(this.userService.getSubscriptionLevel())) {
            return false;
        } else {
            return true;
        }
    }

    public UserService getUserService() {
        return this.userService;
    }

    public Meta getMeta() {
        return this.meta;
    }

    public final void notifyMetaModified() {
        // The flag stays true from this call until the posted runnable has notified observers of
        // the current user's META_MODIFIED event; then it is cleared.
        this.meta.modified = true;
        FlipboardManager.observableOnIo(new Runnable() {
            @Override
            public final void run() {
                new User.SectionEventData(User.AccountEvent.META_MODIFIED, FlipboardManager.instance.getUser(), null).subject.notifyObservers(Account.this);
                Account.this.meta.modified = false;
            }
        });
    }

    /**
     * Per-account settings, parsed from the metaData bytes of current-schema rows or filled in
     * from the legacy key/value form.
     */
    public static class Meta extends BaseModel {
        public String accessToken;
        public boolean isReadLaterService;
        /**
         * Not part of equals or hashCode; it only signals that an update event is pending.
         */
        transient boolean modified;
        public String refreshToken;
        public Map<String, Object> selectedShareTargets;

        @Override
        public int hashCode() {
            // Only the read-later flag and the share targets feed the hash: true with null targets
            // gives (1 + 553) * 79 = 43766, and false gives 553 * 79 = 43687.
            int hashCode = (this.isReadLaterService ? 1 : 0) + 553;
            return (hashCode * 79) + (this.selectedShareTargets != null ? this.selectedShareTargets.hashCode() : 0);
        }

        @Override
        public boolean equals(Object other) {
            // Tokens are left out here, matching hashCode.
            return (other instanceof Meta) && ((Meta) other).isReadLaterService == this.isReadLaterService && MathUtil.objectsEqual(((Meta) other).selectedShareTargets, this.selectedShareTargets);
        }
    }
}
