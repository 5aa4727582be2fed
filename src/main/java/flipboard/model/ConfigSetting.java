package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * The settings in config.json (see ConfigSettingStore). Each field has the name of its JSON key;
 * a key missing from the file keeps the default given here.
 */
public class ConfigSetting extends BaseModel {
    /** Timeouts of the shared HTTP client, in seconds. */
    /** How long after leaving the home a restart still opens it on the page it showed. */
    public long MaxStateRestoreAgeSeconds = 1800;
    public long NetworkConnectionTimeoutSeconds = 15;
    public long NetworkReadTimeoutSeconds = 30;
    public long NetworkWriteTimeoutSeconds = 30;

    /** The first-launch reminder: how often it is shown at most, and its first and later delays, in seconds. */
    public int FirstRunNotificationMaxTimes;
    public long FirstRunNotificationInitialDelay;
    public long FirstRunNotificationRepeatDelay;

    /** Where usage events are uploaded. */
    public String UsageV2Host;
    /** Share of devices (0 to 1) that report performance events. */
    public float PerformanceUsageSample;

    /** Facebook permissions asked for at sign-in, comma separated. */
    public String FacebookSingleSignOnReadPermissions = "public_profile,email,user_friends";
    public String FacebookSingleSignOnPublishPermissions = "publish_actions";

    /** The push sender the app registers with, and how long (seconds) a registration counts as uploaded to the server. */
    public String GoogleNotificationSenderID;
    public int NotificationIdRefreshOnServerInterval;
    /** How many notifications a refresh asks for; -1 leaves it to the server. */
    public int NotificationFetchLimitOverride = -1;
    /** Seconds another app waits for a library feed update (MessengerService) before the timeout reply. */
    public int FeedFetchLibraryTimeoutInterval = 30;

    /** Items asked for when a feed is refreshed, and per load-more page. */
    public int FeedFetchInitialItemCount = 30;
    public int FeedFetchLoadMoreItemCount = 30;
    /** At most this many contact emails go in one look-up of people to follow. */
    public int MaxNumberEmailsPerLookupRequest = 100;
    /** Whether feed failures caused by the network (no connection, timeouts) are reported too. */
    public boolean LogUpdateFeedFailuresCausedByNetworkErrors;
    /** The page that answers account questions (the help centre). */
    public String AccountHelpURLString;
    /** How many favorites the home can hold, and the image shown for a favorite without one of its own. */
    public int MaxFavoritesCount = 20;
    /** How many stories a home-screen widget takes turns showing. */
    public int maxNumberWidgetItems = 10;
    public String DefaultMagazineImageURLString;

    /** Whether web views skip requests to the hosts of the ad block list found at AdBlockListUrl. */
    public boolean BlockAdsInWebViews;
    public String AdBlockListUrl;
    /** Whether web views fetch the requests of their pages themselves (through the app's client) on any network. */
    public boolean AllowUsingPreloadedArticleContent;
    /** Whether web views fetch the images of their pages through the image cache. */
    public boolean AllowSharingImageData;
    /** Packages never offered to open a link followed in a web view. */
    public List<String> WebViewAppIntentBlacklist;
    /** Languages whose text the bundled fonts lack, so system fonts are used; null means every language. */
    public List<String> SystemFontLanguages;

    /** Seconds in the background after which the app stops its network work (on Wi-Fi, and otherwise). */
    public long PauseNetworkAfterBackgroundedDelayWifi = 300;
    public long PauseNetworkAfterBackgroundedDelay = 60;
    /** The fewest seconds between two fetches of the user's magazines. */
    public int MagazineFetchInterval = 3600;

    /** Who counts as a happy user (who may be asked to rate the app): days since a crash, flips and detail views since then. */
    public int HappyUserMinimumDaysSinceLastCrash = 5;
    public int HappyUserMinimumFlipsSinceLastCrash = 100;
    public int HappyUserMinimumDetailViewsSinceLastCrash = 10;
    /** Whether a happy user must have the app's text in their own language (see FlipboardUtils.shouldShowComposeClearWarning). */
    public boolean HappyUserHasOwnLocale;
    /** Services other than Flipboard that a happy user has connected. */
    public int HappyUserMinimumConnectedServices;
    /** Who counts as an active user: launches in the last ActiveUserMinimumAppUsesPeriod days, magazines, an account. */
    public int ActiveUserMinimumAppUsesPeriod = 7;
    public int ActiveUserMinimumAppUsesLastPeriod = 3;
    public int ActiveUserMinimumMagazineCount;
    public boolean ActiveUserHasAccount;

    /** Whether the home header offers the find-friends (suggested follows) button. */
    public boolean EnableSuggestedFollows;
}
