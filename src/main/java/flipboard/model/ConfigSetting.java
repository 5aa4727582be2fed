package flipboard.model;

import flipboard.json.BaseModel;

/**
 * The settings in config.json (see ConfigSettingStore). Each field has the name of its JSON key;
 * a key missing from the file keeps the default given here.
 */
public class ConfigSetting extends BaseModel {
    /** Timeouts of the shared HTTP client, in seconds. */
    public long NetworkConnectionTimeoutSeconds = 15;
    public long NetworkReadTimeoutSeconds = 30;
    public long NetworkWriteTimeoutSeconds = 30;

    /** Where usage events are uploaded. */
    public String UsageV2Host;
    /** Share of devices (0 to 1) that report performance events. */
    public float PerformanceUsageSample;

    /** Facebook permissions asked for at sign-in, comma separated. */
    public String FacebookSingleSignOnReadPermissions = "public_profile,email,user_friends";
    public String FacebookSingleSignOnPublishPermissions = "publish_actions";

    /** Items asked for when a feed is refreshed, and per load-more page. */
    public int FeedFetchInitialItemCount = 30;
    public int FeedFetchLoadMoreItemCount = 30;
    /** Whether feed failures caused by the network (no connection, timeouts) are reported too. */
    public boolean LogUpdateFeedFailuresCausedByNetworkErrors;
    /** The page that answers account questions (the help centre). */
    public String AccountHelpURLString;
}
