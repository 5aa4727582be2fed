/*
 * Routes incoming links and intents to the right screen of the app. The activity's onCreate works
 * out which source label the launch came from and records it as the pending activity name. For
 * notification taps it also submits a usage event. It then hands the URI to dispatchUrl and
 * finishes itself right away. dispatchUrl, also reachable through handleUrl, checks special intent
 * actions first, then host-less URIs, story-item links, the app's web host and short links, and
 * finally the app's own scheme, whose host picks a screen. A handled link returns true; false
 * makes onCreate fall back to the launch screen.
 */
package flipboard.service;

import android.app.Activity;
import android.app.Notification;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.google.android.gms.actions.SearchIntents;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.ContentDrawerTabletActivity;
import flipboard.activities.ContentGuideActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.TOCActivity;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.ToastUtil;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.io.NetworkManager;
import flipboard.notifications.NotificationHelper;
import flipboard.remoteservice.LibraryHelper;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.UrlUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log2;
import flipboard.util.NavigationHelper;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Has no layout of its own and lives only for the length of onCreate, which dispatches and then
 * finishes.
 */
public class FlipboardUrlHandler extends Activity {
    /**
     * Logger tagged urlhandler, shared by the static methods for their debug and info output.
     */
    private static Log2 log = Log2.create("urlhandler");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String flipboardNav;
        Intent intent = getIntent();
        // Read before the source is worked out, then forwarded into the section intent built for
        // showsection links.
        boolean openedFromSeneca = getIntent().getBooleanExtra("opened_from_seneca", false);
        Uri uri = intent.getData();
        Bundle notificationUsage = intent.getBundleExtra("extra_notification_usage");
        // The source label comes from the first match in this chain: notification usage bundle,
        // sstream scheme, a from query parameter, an email utm_source, then the flipboard_nav_from
        // extra with external_link as default. Each branch also sets the pending activity name,
        // which is not always the same string as the label.
        if (notificationUsage != null) {
            flipboardNav = "pushNotification";

            UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message);
            usageEvent.set(UsageEvent.CommonEventData.method, "clicked");
            // Every key of the bundle is copied into the event as it stands, so the notification's
            // sender decides which fields reach the usage log.
            for (String key : notificationUsage.keySet()) {
                usageEvent.set(key, notificationUsage.get(key));
            }
            // timeReceived defaults to 0 when absent, which skips time_spent. Example: received at
            // 1000 ms and tapped at 4000 ms gives a time_spent of 3000.
            long timestamp = notificationUsage.getLong("timeReceived", 0);
            if (timestamp > 0) {
                long now = System.currentTimeMillis();
                long diff = now - timestamp;
                usageEvent.set(UsageEvent.CommonEventData.time_spent, diff);
            }
            String serviceMsgId = notificationUsage.getString("service_msg_id");
            // Only notifications carrying a service_msg_id tell the push service manager that a
            // message was received.
            if (serviceMsgId != null) {
                FlipboardManager.instance.getPushServiceManager().markReceived();
            }
            usageEvent.submit();

            FlipboardManager.instance.setPendingActivityName("push_notification");
            // Clears the tapped notification; -1 is passed when the id extra is missing.
            NotificationHelper.dismissNotification(this, intent.getIntExtra("extra_notification_id", -1));
        } else if (uri != null && uri.getScheme() != null && uri.getScheme().equals("sstream")) {
            // Any sstream-scheme URI gets this label, whatever its host.
            flipboardNav = "sstream";
            FlipboardManager.instance.setPendingActivityName("sstream");

        } else if (uri != null && uri.getQueryParameter("from") != null) {
            // The from parameter itself becomes the label, while the pending name stays fixed.
            flipboardNav = uri.getQueryParameter("from");
            FlipboardManager.instance.setPendingActivityName("flipboard_data_lib");
        } else if (uri != null && "email".equals(uri.getQueryParameter("utm_source"))) {
            flipboardNav = "email";
            FlipboardManager.instance.setPendingActivityName("email");
        } else {
            flipboardNav = intent.getStringExtra("flipboard_nav_from");
            if (flipboardNav == null) {
                flipboardNav = "external_link";
            }
            FlipboardManager.instance.setPendingActivityName(flipboardNav);
        }

        // When nothing handles the URI, the launch screen opens instead; CLEAR_TOP drops
        // activities above an existing launch screen.
        if (!dispatchUrl(this, uri, flipboardNav, intent, openedFromSeneca)) {
            Intent launchIntent = LaunchActivity.getLaunchIntent(this);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
        }

        // Finishes in every case, so this routing activity never stays on the back stack.
        finish();
    }

    /**
     * Entry point for callers outside this activity, including the short-link callback; it always
     * passes false for the opened_from_seneca flag.
     */
    public static boolean handleUrl(final Context context, Uri uri, final String from, Intent intent) {
        return dispatchUrl(context, uri, from, intent, false);
    }

    /**
     * Returns true when the URI or intent was handled, including when handling goes on
     * asynchronously. The loop body runs more than once only when an email-campaign link wraps an
     * app-scheme link. Every other branch returns or breaks, and a break leaves authority holding
     * the URI's host for the checks after the loop.
     */
    private static boolean dispatchUrl(final Context context, Uri uri, final String from, final Intent intent, boolean openedFromSeneca) {
        String authority;
        // an email campaign link may carry an app link, which is handled again from the top
        while (true) {
            Log2.log(Log2.LogLevel.DEBUG, "Handle url, app user id is %s, url is %s", Log2.truncate(5, FlipboardManager.instance.getUser().uid), uri);
            // Intent actions are checked before the URI, so a search or settings intent is handled
            // even when it carries no data URI.
            if (intent != null) {
                // Local search intent
                if (SearchIntents.ACTION_SEARCH.equals(intent.getAction())) {
                    // During first launch no search opens. A toast is shown and the launch screen
                    // comes up with CLEAR_TOP and SINGLE_TOP, so an instance already on top is
                    // reused.
                    if (!FlipboardManager.isFirstLaunch()) {
                        String query = intent.getStringExtra(SearchManager.QUERY);
                        // The cast means this path expects the context to be the handler activity
                        // itself.
                        NavigationHelper.openSearch((FlipboardUrlHandler) context, query);
                    } else {
                        Toast.makeText(context, StringUtil.format(context.getString(R.string.login_alert_generic_action_msg), context.getString(R.string.flipboard_app_title)), Toast.LENGTH_SHORT).show();
                        Intent launchIntent = new Intent(context, LaunchActivity.class);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(launchIntent);
                    }
                    return true;

                    // Special intent for network utilities preference
                } else if (Intent.ACTION_MANAGE_NETWORK_USAGE.equals(intent.getAction())) {
                    // Passes the pref_reduce_data key along with settings index 0.
                    NavigationHelper.openSettings(context, 0, "pref_reduce_data");
                    return true;
                } else if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
                    // The notification-preferences category of a MAIN intent lands on settings
                    // index 1.
                    NavigationHelper.openSettings(context, 1, null);
                    return true;
                }
            }

            // A URI without a host, or no URI at all, opens the launch screen. NEW_TASK is added
            // because, through handleUrl, the context need not be an activity.
            if (uri == null || uri.getHost() == null || uri.getHost().length() == 0) {
                Intent launchIntent = LaunchActivity.getLaunchIntent(context);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                final boolean handlerConfirmEMail;
                String confirmedEmailAddress = null;
                // The assignment inside the condition keeps the parameter's value. A non-empty
                // confirmedEmailAddress is handed to the launch screen and suppresses the
                // follow-up navigation below.
                if (uri != null && !MathUtil.isEmpty(confirmedEmailAddress = uri.getQueryParameter("confirmedEmailAddress"))) {
                    launchIntent.putExtra("confirmedEmailAddress", confirmedEmailAddress);
                    handlerConfirmEMail = true;
                } else {
                    handlerConfirmEMail = false;
                }
                context.startActivity(launchIntent);
                // Without an email confirmation, and only for an activity context, a task is
                // posted to the main thread. It refreshes the user's main section when there is
                // one, then opens notifications: the content drawer's notifications category on
                // tablets, otherwise the home carousel's notifications target.
                if (!handlerConfirmEMail && context instanceof Activity) {
                    final Activity activity = (Activity) context;
                    FlipboardManager.instance.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // refresh the default section
                            Section firstSection = FlipboardManager.instance.getUser().mainSection;
                            if (firstSection != null) {
                                SectionUpdater.refreshSection(firstSection, false);
                            }
                            if (AppInfo.instance.isTablet2()) {
                                ContentDrawerTabletActivity.start(activity, "content_drawer_category_notifications", from);
                            } else {
                                activity.startActivity(HomeCarouselActivity.createIntent(activity, from, new HomeCarouselActivity.NavigationTarget.NotificationsTarget()));
                            }
                        }
                    });
                }
                return true;

            } else if (uri.getScheme().equals("sstream") &&
                    uri.getHost() != null &&
                    uri.getHost().equals("storyitem")) {
                Log2.log(Log2.LogLevel.DEBUG, "Handle url from sstream/fliplib: %s", uri.toString());
                // For a storyitem link the last path segment is the item id. The detail section
                // comes from item_section_id, falling back to source, and a link with neither is
                // left unhandled.
                String itemId = uri.getLastPathSegment();
                String sourceSectionId = uri.getQueryParameter("source");
                String detailSectionId = uri.getQueryParameter("item_section_id");

                if (detailSectionId == null) {
                    detailSectionId = sourceSectionId;
                }
                if (detailSectionId == null) {
                    return false;
                }

                Section section = FlipboardManager.instance.getUser().getSectionById(detailSectionId);
                // An unknown section is added to the user as a placeholder built from the URI's
                // title, imageURL and private parameters, so the detail screen can find it by id.
                if (section == null) {
                    section = new Section(detailSectionId, null, uri.getQueryParameter("title"), "twitter", uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
                    FlipboardManager.instance.getUser().addSection(section);
                }

                // get the detail intent
                Intent intentObject = NavigationHelper.createDetailIntent(context, itemId, detailSectionId, false, false, from);
                // Marks the detail intent for a fresh section fetch and records that it was
                // launched from an sstream link.
                intentObject.putExtra("section_fetch_new", true);
                intentObject.putExtra("launched_by_sstream", true);
                intentObject.putExtra("launched_by_flipboard_activity", true);

                // When the item lives in a section other than the one the link came from, the
                // origin id rides along and the source section is created if unknown. Its title
                // falls back from section_title to title to the content-guide string. For example,
                // a link with only title=News gets News as both button title and section title.
                if (!detailSectionId.equals(sourceSectionId)) {
                    intentObject.putExtra("extra_origin_section_id", sourceSectionId);

                    String sectionTitle = uri.getQueryParameter("section_title");
                    String flipboardTitle = uri.getQueryParameter("title");

                    if (flipboardTitle != null) {
                        intentObject.putExtra("extra_flipboard_button_title", flipboardTitle);
                    }
                    if (sectionTitle == null) {
                        sectionTitle = flipboardTitle != null ? flipboardTitle : context.getString(R.string.content_guide_title);
                    }
                    Section sourceSection = FlipboardManager.instance.getUser().getSectionById(sourceSectionId);
                    if (sourceSection == null) {
                        sourceSection = new Section(sourceSectionId, null, sectionTitle, "flipboard", uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
                        FlipboardManager.instance.getUser().addSection(sourceSection);
                    }
                }
                context.startActivity(intentObject);
                // Set again after the detail screen starts, overriding whatever label onCreate
                // chose.
                FlipboardManager.instance.setPendingActivityName("sstream");
                return true;
            } else if ((authority = uri.getHost()) != null && authority.endsWith("magazine-app.example")) {
                String path = uri.getPath();
                if (path.startsWith(context.getString(R.string.email_campaign_path_prefix)) ||
                        path.startsWith(context.getString(R.string.flemail_campaign_path_prefix))) {
                    if (uri.getQueryParameter("section_url") != null) {
                        String linkUrl = uri.getQueryParameter("section_url");
                        log.info("section_url: %s", linkUrl);
                        String medium = uri.getQueryParameter("utm_medium");
                        String part = uri.getQueryParameter("part");
                        String position = uri.getQueryParameter("position");
                        String subPart = uri.getQueryParameter("sub_part");

                        // The usage target joins part, position and sub_part with slashes and
                        // skips missing ones. For example, part=top, position=2 and sub_part=a
                        // give top/2/a, while only position=3 gives /3.
                        StringBuilder target = new StringBuilder();
                        if (part != null) {
                            target.append(part);
                        }
                        if (position != null) {
                            target.append("/").append(position);
                        }
                        if (subPart != null) {
                            target.append("/").append(subPart);
                        }
                        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification)
                                .set(UsageEvent.CommonEventData.type, medium)
                                .set(UsageEvent.CommonEventData.target_id, target.toString())
                                .set(UsageEvent.CommonEventData.url, linkUrl)
                                .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                                .submit();
                        // A wrapped app-scheme link replaces uri and restarts the loop. Any other
                        // section_url, or a campaign link without one, leaves the loop and reaches
                        // the host checks below.
                        if (linkUrl.startsWith("flipboard://")) {
                            uri = Uri.parse(linkUrl);
                            continue;
                        }
                    }
                } else {
                    // Other paths open a section whose id is a fixed resolve prefix followed by
                    // the URL-encoded full link.
                    context.startActivity(NavigationHelper.createSectionIntent(context, "resolve/flipboard/url/" + UrlUtil.encode(uri.toString()), from));
                    return true;
                }
            }
            break;
        }

        // Short links are lengthened on the io scheduler through the network request transformer,
        // and the result is observed on the main thread. The method returns true at once. The
        // resolved URL later goes through handleUrl, and a failure opens the launch screen in a
        // new task.
        if (authority != null && authority.equalsIgnoreCase("short-link.example")) {
            UrlResolver.resolve(uri.toString()).subscribeOn(Schedulers.io()).compose(NetworkManager.instance.requestTransformer("lengthen url")).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
                @Override
                public void onCompleted() { }

                @Override
                public void onError(Throwable e) {
                    Intent launchIntent = LaunchActivity.getLaunchIntent(context);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(launchIntent);
                }

                @Override
                public void onNext(String url) {
                    Uri uri2 = Uri.parse(url);
                    // Re-enters with the original intent, so its actions are checked again before
                    // the resolved URI.
                    handleUrl(context, uri2, from, intent);
                }
            });
            return true;

        } else if ("flipboard".equalsIgnoreCase(uri.getScheme())) {

            // The host, lower-cased, names the action. Cases that break, such as a missing path,
            // service or url parameter, end at the final return false.
            switch (authority.toLowerCase()) {
                case "showconnectsocial":
                    NavigationHelper.openHomeAlternate((Activity) context, from);
                    return true;
                case "showhomefeed":
                    if (AppInfo.instance.isTablet2()) {
                        // On tablets the home feed opens the main section's TOC section directly;
                        // phones go to the carousel's default section.
                        Intent intent2 = NavigationHelper.createSectionIntent(context, FlipboardManager.instance.getUser().mainSection.tocSection.getRemoteid(), from);
                        context.startActivity(intent2);
                    } else {
                        context.startActivity(HomeCarouselActivity.createIntent(context, from, new HomeCarouselActivity.NavigationTarget.DefaultSectionTarget()));
                    }
                    return true;
                case "showfriendfinder":
                    // Opens the user's profile section with app_link as the source rather than the
                    // caller's label.
                    NavigationHelper.openSection(context, FlipboardManager.instance.getUser().profileSection, "app_link");
                    return true;
                case "addsection":
                    return addSectionFromUri(context, uri);
                case "authorize":
                    NavigationHelper.openAuthorize(context, uri, "app_link");
                    return true;
                case "showsearch":
                    // Search needs an activity context; with any other context the link counts as
                    // unhandled.
                    if (context instanceof Activity) {
                        NavigationHelper.openSearch((Activity) context, uri.getQueryParameter("term"));
                        return true;
                    }
                    return false;
                case "shownotificationsettings":
                    // Opens settings with index 0 and then with index 1, both without a preference
                    // key.
                    NavigationHelper.openSettings(context, 0, null);
                    NavigationHelper.openSettings(context, 1, null);
                    return true;
                // During first launch the first-launch screen is reordered to the front instead of
                // opening home.
                case "showprofile":
                    // If this is the first launch, instead opening the launch activity
                    if (FlipboardManager.isFirstLaunch()) {
                        Intent intent2 = NavigationHelper.createFirstLaunchIntent(context);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(intent2);
                    } else {
                        NavigationHelper.openHome((Activity) context, from);
                    }
                    return true;
                case "showsection": {
                    log.debug("Launching section from flipboard:// link: " + uri);
                    Log2.log(Log2.LogLevel.DEBUG, "Handle url open section from flipboard:// link: %s", uri);
                    String path = uri.getPath();
                    // An empty path, or one that is only a slash, has no section id; the link is
                    // logged and left unhandled.
                    if (path.length() <= 1) {
                        Log2.Logger.warn("Bad flipboard URI: uri=%s", uri);
                        break;
                    }

                    final String gobackId = uri.getQueryParameter("back");
                    String contents = path.substring(1, path.length());
                    String sectionId = contents;
                    String overrideSectionId = null;

                    // Uri.getPath returns the decoded path, so a question mark here came encoded
                    // inside the path. Example: path /feed/x?lang=en gives section id feed/x, and
                    // feed/x?lang=en becomes the override id, with syncTime reset to 0.
                    int fragment = contents.indexOf('?');
                    if (fragment != -1) {
                        sectionId = contents.substring(0, fragment);
                        overrideSectionId = contents;
                    }

                    Section section = FlipboardManager.instance.getUser().getSectionById(sectionId);
                    if (section == null) {
                        // A new section takes its title from the intent's section_title extra
                        // first, then from the title query parameter.
                        String title = null;
                        if (intent != null) {
                            title = intent.getStringExtra("section_title");
                        }
                        if (title == null) {
                            title = uri.getQueryParameter("title");
                        }
                        section = new Section(sectionId, null, title, "flipboard", uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
                        FlipboardManager.instance.getUser().addSection(section);
                    }
                    if (overrideSectionId != null) {
                        section.overrideSectionId = overrideSectionId;
                        section.syncTime = 0L;
                    }
                    // Opens the TOC section's remote id and carries the opened_from_seneca flag
                    // read in onCreate.
                    Intent intent2 = NavigationHelper.createSectionIntent(context, section.tocSection.getRemoteid(), from);
                    intent2.putExtra("opened_from_seneca", openedFromSeneca);

                    String apiPartner = null;
                    if (intent != null) {
                        apiPartner = intent.getStringExtra("apiPartner");
                        int apiVersion = intent.getIntExtra("apiVersion", 0);

                        // Any apiPartner sets the pending name to flipboard_data_lib, and one
                        // specific partner with apiVersion 2 also sets the launch extra. Without a
                        // partner, a section id containing sstreamitem sets the same extra.
                        if (apiPartner != null) {
                            if (apiPartner.equalsIgnoreCase("samsung") && apiVersion == 2) {
                                intent2.putExtra("extra_launched_from_samsung", true);
                            }
                            FlipboardManager.instance.setPendingActivityName("flipboard_data_lib");
                        } else if (sectionId.contains("sstreamitem")) {
                            intent2.putExtra("extra_launched_from_samsung", true);
                        }
                        Log2.log(Log2.LogLevel.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", apiVersion, apiPartner);
                    }
                    String contentSource = uri.getQueryParameter("from");
                    // The from parameter can mark the same launch only when the intent named no
                    // partner.
                    if (apiPartner == null && contentSource != null && contentSource.equals("samsung_my_magazine")) {
                        FlipboardManager.instance.setPendingActivityName("flipboard_data_lib");
                        intent2.putExtra("extra_launched_from_samsung", true);
                    }

                    // With a back parameter, TaskStackBuilder starts the back section first and
                    // the target on top, so pressing Back from the target leads to the back
                    // section.
                    if (gobackId != null) {
                        intent2.putExtra("launched_by_flipboard_activity", true);
                        Intent backIntent = NavigationHelper.createSectionIntent(context, gobackId, "single_item_back");
                        TaskStackBuilder.create(context).addNextIntent(backIntent).addNextIntent(intent2).startActivities();
                    } else {
                        context.startActivity(intent2);
                    }

                    if (FlipboardManager.isFirstLaunch()) {
                        Log2.log(Log2.LogLevel.DEBUG, "Handle url: opened section but still in first launch mode");
                        // Sets the show_firstlaunch_smartlink_message preference and commits it
                        // synchronously.
                        FlipboardManager.getPreferences().edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                    }
                    return true;
                }
                case "showsignin": {
                    // Sign-in needs a service parameter. A subscribe value of true, in any letter
                    // case, adds the subscribe extra, and from defaults to
                    // usageSocialLoginOriginUrl. For one specific service and source value, a
                    // detail screen that sent the link is finished first.
                    String service = uri.getQueryParameter("service");
                    if (service == null) {
                        Log2.Logger.warn("No service launching sign in activity: uri=%s", uri);
                        break;
                    }

                    boolean autoSubscribe = "true".equalsIgnoreCase(uri.getQueryParameter("subscribe"));
                    Intent intent2 = new Intent(context, ServiceLoginActivity.class);
                    intent2.putExtra("service", service);

                    String opendFrom = uri.getQueryParameter("from");
                    intent2.putExtra("extra_usage_login_opened_from", opendFrom == null ? "usageSocialLoginOriginUrl" : opendFrom);
                    if (autoSubscribe) {
                        intent2.putExtra("subscribe", true);
                    }

                    // close the article when the sign in comes from the end of an article page
                    if ("nytimes".equalsIgnoreCase(service) && "flipmagEndOfArticleHTML".equalsIgnoreCase(uri.getQueryParameter("from")) &&
                                context instanceof DetailActivity) {
                        ((Activity) context).finish();
                    }

                    // The token parameter, when present, is forwarded to the login screen.
                    String authToken = uri.getQueryParameter("token");
                    if (authToken != null) {
                        intent2.putExtra("extra_query_parameter_token", authToken);
                    }
                    context.startActivity(intent2);
                    return true;
                }
                // First launch reorders the first-launch screen to the front. A logged-in user
                // gets the account login screen with a push_notification source, and anyone else
                // gets the launch screen.
                case "showsignup":
                    // If this is the first launch, instead opening the launch activity
                    if (FlipboardManager.isFirstLaunch()) {
                        Intent intent2 = NavigationHelper.createFirstLaunchIntent(context);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(intent2);
                    } else if (FlipboardManager.instance.getUser().isLoggedIn()) {
                        AccountLoginActivity.start(context, false, "push_notification");
                    } else {
                        Intent intent2 = LaunchActivity.getLaunchIntent(context);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent2);
                    }
                    return true;
                case "showtoc":
                    NavigationHelper.openHomeAlternate((Activity) context, from);
                    return true;
                case "showverifyemail":
                    // Skips the confirm-email prompt before opening home.
                    ConfirmEmailHeaderView.bypassConfirmEmailPrompt();
                    NavigationHelper.openHome((Activity) context, from);
                    return true;
                case "showtopicpicker":
                    // Only phones handle this link, by opening the carousel's last page; on
                    // tablets it is reported unhandled.
                    if (AppInfo.instance.isPhone()) {
                        Intent intent2 = HomeCarouselActivity.createIntent(context, from, new HomeCarouselActivity.NavigationTarget.LastPageTarget());
                        context.startActivity(intent2);
                    } else {
                        return false;
                    }
                    return true;
                case "showlibraryitem":
                    // The library helper's own result decides whether the link counts as handled.
                    return LibraryHelper.openLibraryItem(context, uri.getQueryParameter("category"), uri.getQueryParameter("locale"),
                            uri.getQueryParameter("contentType"), uri.getQueryParameter("itemId"));
                case "showfindpassion":
                {
                    // Same phone-only rule and target as showtopicpicker.
                    if (AppInfo.instance.isPhone()) {
                        Intent intent2 = HomeCarouselActivity.createIntent(context, from, new HomeCarouselActivity.NavigationTarget.LastPageTarget());
                        context.startActivity(intent2);
                        return true;
                    }
                    return false;
                }
                case "showcontentguide":
                    // Phones open the fragment page. Tablets open the content guide directly from
                    // a TOC or section screen; from anywhere else the launch screen restarts in a
                    // fresh task carrying selection_path.
                    if (AppInfo.instance.isPhone()) {
                        NavigationHelper.openFragmentPage((Activity) context, from);
                    } else {
                        String selectionPath = uri.getQueryParameter("selectionPath");
                        if (context instanceof TOCActivity || context instanceof SectionActivity) {
                            ContentGuideActivity.startContentGuide((Activity) context, selectionPath);
                        } else {
                            Intent intent2 = LaunchActivity.getLaunchIntent(context);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent2.putExtra("selection_path", selectionPath);
                            context.startActivity(intent2);
                        }
                    }
                    return true;
                case "openurl":
                    // The url parameter opens with a plain ACTION_VIEW, so the system picks the
                    // app that handles it.
                    String url = uri.getQueryParameter("url");
                    if (url == null) {
                        Log2.Logger.warn("No url in open url link: uri=%s", uri);
                        break;
                    }
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
            }

        } else {
            // Any other scheme is logged and left unhandled.
            Log2.Logger.warn("not a flipboard:// scheme; %s", uri);
        }
        return false;
    }

    /**
     * Follows the section named by an addsection link's path and returns false only when the path
     * holds no id. A section the user already has is not followed again, yet the confirmation
     * toast still shows for a FlipboardActivity context. The follow source defaults to app_link
     * when from is absent.
     */
    public static boolean addSectionFromUri(Context context, Uri uri) {
        log.debug("Add section from flipboard:// link: " + uri);
        String path = uri.getPath();
        if (path.length() <= 1) {
            Log2.Logger.warn("Bad flipboard URI: uri=%s", uri);
            return false;
        }
        // Strips the leading slash, so /abc gives section id abc.
        String sectionId = path.substring(1, path.length());
        if (FlipboardManager.instance.getUser().getSectionById(sectionId) == null) {

            Section section = new Section(sectionId, null, uri.getQueryParameter("title"), "flipboard", uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
            String from = uri.getQueryParameter("from");
            if (from == null) {
                from = "app_link";
            }
            FlipboardManager.instance.getUser().followSection(section, from, null, null);
        }
        if (context instanceof FlipboardActivity) {
            ToastUtil.show((FlipboardActivity)context, context.getResources().getString(R.string.following_title));
        }
        return true;
    }
}
