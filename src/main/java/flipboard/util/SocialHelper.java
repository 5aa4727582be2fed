/*
 * Static entry points that item and comment screens call for social actions: the share sheet,
 * likes, flipping into a magazine, composing, opening in a browser or comments, read later, cover
 * and magazine edits, blocking, muting, flagging and voting. Most methods follow one pattern:
 * check network, anonymous-user and account preconditions, show an AlertDialogFragment to log in
 * or confirm, then start a FlapApi request or an RxJava Observable and report failure with a
 * toast. The like flag is set on the primary item before the request and set back on failure,
 * cancel or relogin. Share-sheet order comes from per-entry use counts in shared preferences,
 * written by recordComposeUse and read by timesUsedComparator through usageKey. The Facebook
 * implicit-share answer is stored once in Facebook preferences and in a static flag, which
 * likeItem later reads to add an implicitShare bundle.
 */
package flipboard.util;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.BaseFeedActivity;
import flipboard.activities.CommentsActivity;
import flipboard.activities.ComposeActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ReadLaterActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.AlertDialogHelper;
import flipboard.gui.FlipUIController;
import flipboard.gui.ProvenanceUtil;
import flipboard.gui.ServiceIcon;
import flipboard.gui.ToastUtil;
import flipboard.gui.board.MagazineDialogs;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.ConfirmDialogListener;
import flipboard.io.NetworkManager;
import flipboard.json.JsonParser;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Metric;
import flipboard.model.UserState;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.service.Account;
import flipboard.service.AdMetrics;
import flipboard.service.ComposeCallback;
import flipboard.service.FlapApi;
import flipboard.service.FlapRequests;
import flipboard.service.FlipboardManager;
import flipboard.service.HintStore;
import flipboard.service.HockeyCrashListener;
import flipboard.service.ItemResolver;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.service.SectionManager.MuteDomain;
import flipboard.service.SectionManager.NotifySectionsChanged;
import flipboard.service.SectionManager.RecordFlaggedMagazine;
import flipboard.settings.Facebook;
import flipboard.settings.Settings;
import flipboard.sharepackages.SharePackageHelper;
import flipboard.sharepackages.SharePackageCallback;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.ViewUtil;
import flipboard.toolbox.events.ActionSubscriber;
import flipboard.toolbox.events.AndroidObservables;
import flipboard.toolbox.events.DefaultSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.AdUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import kotlin.jvm.functions.Function0;

/**
 * Static helpers for social actions on items: liking, sharing, flipping, flagging and the related dialogs.
 */
public final class SocialHelper {
    /**
     * Shared logger for share, like, read-later and flag results; FlagHelper also logs successful
     * flags through it.
     */
    public static final Log2 log = Log2.create("SocialHelper");

    /**
     * Captured once when the class loads and used to look up the current user's accounts and to
     * reach the FlapApi service.
     */
    public static final FlipboardManager flipboardService = FlipboardManager.instance;

    public static void sendContributorInvite(FlipboardActivity activity, String senderEmail, String senderName,
                                             String contributorId, String contributorName) {
        // Asks the activity to rebuild its options menu, then hands off to building and sending
        // the invite email.
        activity.supportInvalidateOptionsMenu();
        composeContributorInvite(activity, senderEmail, senderName, contributorId, contributorName);
    }

    public static void composeContributorInvite(FlipboardActivity activity, String senderEmail, String senderName,
                                                String contributorId, String contributorName) {
        // Subject and body both come from format resources, so their wording and placeholder order
        // live in string resources, not here.
        String subjectFormat = activity.getString(R.string.email_invite_to_contrubute_subject_format);
        String subject = StringUtil.format(subjectFormat, senderEmail, senderName);

        String bodyFormat = activity.getString(R.string.email_invite_to_contrubute_body_format);
        // The body format gets six arguments in a fixed order: sender email, sender name,
        // contributor id twice, then contributor name twice; the format resource must consume them
        // in that order.
        String body = StringUtil.format(
                bodyFormat,
                senderEmail, senderName,
                contributorId, contributorId,
                contributorName, contributorName);

        // Three HTML line breaks and a formatted footer are appended; the body must stay HTML
        // because sendEmail runs it through Html.fromHtml.
        body += StringUtil.format("<BR/><BR/><BR/>%s", StringUtil.format(activity.getString(R.string.email_body_footer_format), "http://share-link.example/now"));
        sendEmail(activity, subject, body);
    }

    public static void sendEmail(Context context, String subject, String body) {
        // ACTION_SEND with the message/rfc822 type limits the chooser to apps that accept email
        // messages.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // With this flag the chosen app's activity is cleared from the task when the task is
        // reset, so returning to the app does not land in the email app.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        emailIntent.setType("message/rfc822");
        // A null subject or body leaves that extra out instead of sending an empty value.
        if (subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            // Html.fromHtml turns the body into styled text, so tags such as <BR/> become real
            // line breaks in the email app.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        }

        // createChooser always shows a chooser titled with the social_invite_message string, even
        // when only one app can handle the intent.
        context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.social_invite_message)));
    }

    // Shows the share sheet for an item.
    public static void shareItem(final FlipboardActivity activity, final FeedItem item,
                                 final Section section, final String navFrom) {
        // Returns without any feedback when there is no activity or it is no longer active, so no
        // sheet is ever attached to a dead activity.
        if (activity == null || !activity.isActive) {
            return;
        }

        if(item != null) {
            // The tap_share usage event is logged before the sheet opens, with category section
            // for section items and item otherwise, so it counts taps even when the user then
            // backs out.
            UsageEvent shareEvent = AdUtils.create(
                    item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.tap_share, section, item, null);
            shareEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);
            shareEvent.submit();
        } else {
            // A null item is reported to the crash reporter as a non-fatal exception and the
            // method returns, so no sheet is shown.
            net.hockeyapp.android.ExceptionHandler.saveException(new IllegalArgumentException("Caught: item is null when trying to share using intent"), Thread.currentThread(), new HockeyCrashListener());
            return;
        }

        // this is a list of packages that we don't ever want to show in the activity chooser
        String[] denyList = new String[]{
                "flipboard.app",
                "flipboard.internal",
                "flipboard.app.debug",
                "flipboard.cn",
                "flipboard.cn.internal",
                "flipboard.cn.internal.debug",
                "com.android.bluetooth",
                "com.android.nfc"
        };
        // Copied into a list so the filter closure below can test membership with contains.
        final List<String> denied = new ArrayList<>(Arrays.asList(denyList));

        // this is the list of social services
        List<ConfigService> services = FlipboardManager.getAvailableConfigServices();

        // Holds extra compose entries for logged-in services; the service count is only an upper
        // bound on their number.
        final List<com.flipboard.bottomsheet.commons.c_2.a_2> mixins = new ArrayList<>(services.size());
        // Template plain-text send intent; the sheet lists apps for it, and each chosen app gets
        // its own copy with a component set.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // The selection handler runs once per user pick and decides between the in-app composer
        // and an external app.
        final com.flipboard.bottomsheet.commons.c_2 c = new com.flipboard.bottomsheet.commons.c_2(activity, shareIntent, new com.flipboard.bottomsheet.commons.c_2.e_2() {
            @Override
            public void a(final com.flipboard.bottomsheet.commons.c_2.a_2 selected) {
                // Persist share use so gradually the most frequently used icons will emerge to top of share menus
                recordComposeUse(selected);

                // Compose entries are the mixins built below with ComposeActivity; their f holds
                // the Account, which composePost uses as the selected account.
                if (selected.c.getClassName().equals(ComposeActivity.class.getName())) {
                    SocialHelper.composePost((Account)selected.f, activity, item, section, navFrom);
                } else if(!TextUtils.isEmpty(item.getSourceURL())) {
                    Intent intent = new Intent(shareIntent);
                    intent.setComponent(selected.c);
                    // The flag is true for every package except com.facebook.orca and is passed to
                    // fetchImageUri.
                    boolean isNotMessenger = !"com.facebook.orca".equals(intent.getComponent().getPackageName());
                    // The pipeline fetches an image URI only for flipmag items with an image,
                    // otherwise starts from null; it maps that into an image package, builds and
                    // logs the share package on the io scheduler, then runs SharePackageCallback
                    // on the main thread with the prepared intent. Nothing runs until the
                    // subscribe call below.
                    Observable sharePackage = (item.hasImage() && item.isFlipmagItem()
                            ? SharePackageHelper.fetchImageUri(activity, section, item, isNotMessenger)
                            : Observable.just((Object) null))
                            .map(SharePackageHelper.createImagePackage(item)).observeOn(Schedulers.io())
                            .flatMap(SharePackageHelper.createSharePackage(activity, section, item))
                            .doOnNext(SharePackageHelper.logSharePackage(activity, section, item)).observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(new SharePackageCallback(intent, activity, item, section, navFrom));
                    // A non-cancelable progress indicator covers the asynchronous package build;
                    // toTransformer ties its display to the pipeline's lifetime.
                    FlipboardActivity.ProgressConfig progress = activity.progressIndicator();
                    progress.showProgress = true;
                    progress.cancelable = false;
                    // Any error in fetching, building or delivering the package ends in the same
                    // share error toast.
                    sharePackage.compose(progress.toTransformer()).subscribe(new DefaultSubscriber<Object>() {
                        @Override
                        public void onError(Throwable throwable) {
                            ToastUtil.showError(activity, activity.getString(R.string.share_error_title));
                        }
                    });
                } else {
                    ToastUtil.showError(activity, activity.getString(R.string.share_error_title));
                    // Reported as a non-fatal with a description holding navFrom and the item as
                    // JSON, so the missing URL can be traced to the screen that opened the sheet.
                    net.hockeyapp.android.ExceptionHandler.saveException(new RuntimeException("Url is null when trying to share - Not a crash"), Thread.currentThread(), new HockeyCrashListener() {
                        @Override
                        public String getDescription() {
                            return "Opened from " + navFrom + "\n\n" + JsonParser.toJson(item);
                        }
                    });
                }

                // The flint ad share metric is tracked after every branch, including the error
                // branches, whenever the item carries an ad with metric values.
                Ad flintAd = item.getFlintAd();
                if (flintAd != null) {
                    AdMetricValues adMetricValues = flintAd.getMetricValues();
                    if (adMetricValues != null) {
                        AdMetrics.track(adMetricValues.share, flintAd, true);
                    }
                }

                activity.getBottomSheetLayout().a((Runnable) null);
            }
        });
        // Returns false for entries whose c package is in the deny list, for example an entry from
        // com.android.bluetooth.
        c.setFilter(new com.flipboard.bottomsheet.commons.c_2.c_3() {
            @Override
            public boolean a(com.flipboard.bottomsheet.commons.c_2.a_2 sheetLineItem) {
                String packageName = sheetLineItem.c.getPackageName();
                return !denied.contains(packageName);
            }
        });

        // skip the compose option for services whose own share app is installed
        List<ResolveInfo> availableShareActivities = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
        // A compose entry is added only when the service has no installed share app, the user has
        // an account for the service id and the service allows composing.
        for (ConfigService service : services) {
            if (!isShareAppInstalled(service, availableShareActivities)) {
                Account account = flipboardService.getUser().getAccount(service.id);
                if (account != null && service.canCompose) {
                    // The icon and display name come from the config of the account's own service,
                    // not from the loop's service entry.
                    ConfigService accountService = FlipboardManager.getConfigService(account.getService());
                    ServiceIcon icon = new ServiceIcon(accountService.getIcon());
                    String d = accountService.displayName();
                    com.flipboard.bottomsheet.commons.c_2.a_2 mixin = new com.flipboard.bottomsheet.commons.c_2.a_2(icon, d, activity, ComposeActivity.class);
                    // Storing the account in f is what lets the selection handler and usageKey
                    // tell compose entries from app entries.
                    mixin.f = account;
                    mixins.add(mixin);
                }
            }
        }

        c.setMixins(mixins);
        // Entries are ordered by stored use counts; see timesUsedComparator.
        c.setSortMethod(timesUsedComparator);

        // Tablets get a wrap-content sheet width, phones full width.
        int width = AppInfo.isTablet2() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        c.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The peek translation is half the layout's current height, so a layout that has not been
        // measured yet gives zero.
        activity.getBottomSheetLayout().setPeekSheetTranslation(activity.getBottomSheetLayout().getHeight() / 2);
        activity.getBottomSheetLayout().a(c);

        // colorize the activity content background
        final Drawable background = activity.getContentView().getBackground();
        int backgroundColor = ContextCompat.getColor(activity, R.color.background_light);
        final ColorDrawable colorDrawable = new ColorDrawable(backgroundColor);
        activity.getContentView().setBackground(colorDrawable);
        // This listener puts the saved background back when the state equals
        // BottomSheetLayout.d_2.a and then passes itself to b, so it acts at most once.
        activity.getBottomSheetLayout().a(new BottomSheetLayout.c_2() {
            @Override
            public void a(int state) {
                if (state == BottomSheetLayout.d_2.a) {
                    activity.getContentView().setBackground(background);
                    activity.getBottomSheetLayout().b(this);
                }
            }
        });
    }

    /**
     * Returns true if the given service has a share app installed.
     */
    private static boolean isShareAppInstalled(ConfigService service, List<ResolveInfo> activities) {
        // A service without configured share-app package names never counts as installed, which
        // keeps its compose entry eligible.
        List<String> packageNames = service.androidShareAppPackageName;
        if (packageNames == null || packageNames.size() == 0) {
            return false;
        }
        // Returns true at the first resolved activity whose package is in the service's list;
        // activities with a null package name are skipped.
        for (ResolveInfo activity : activities) {
            String packageName = activity.activityInfo.packageName;
            if (packageName != null && packageNames.contains(packageName)) {
                log.info("User has app with package name %s", packageName);
                return true;
            }
        }
        return false;
    }

    /**
     * Get a unique key for this compose item.
     */
    static String usageKey(com.flipboard.bottomsheet.commons.c_2.a_2 mixin) {
        // Account entries are keyed by user id, so two accounts on one service keep separate
        // counts; for example user id 42 gives times_used_compose_42, while an app entry gives
        // times_used_ followed by the class name of its c.
        return mixin.f instanceof Account ?
                "times_used_compose_" + ((Account)mixin.f).userService.getUserid() :
                "times_used_" + mixin.c.getClassName();
    }

    /**
     * Orders share-sheet entries. When the stored use counts differ, the higher
     * count sorts first, so counts 3 and 0 put the first entry ahead. When the counts are equal,
     * compose entries sort after app entries, and any remaining pair falls back to comparing their
     * b values. Counts are read fresh from preferences on every comparison.
     */
    private static final Comparator<com.flipboard.bottomsheet.commons.c_2.a_2> timesUsedComparator = new Comparator<com.flipboard.bottomsheet.commons.c_2.a_2>() {
        @Override
        public int compare(com.flipboard.bottomsheet.commons.c_2.a_2 u1, com.flipboard.bottomsheet.commons.c_2.a_2 u2) {
            // Counts default to 0, so entries never used tie with each other and fall through to
            // the compose and b tie-breaks.
            long used1 = FlipboardManager.getPreferences().getInt(usageKey(u1), 0);
            long used2 = FlipboardManager.getPreferences().getInt(usageKey(u2), 0);
            boolean isU1Compose = u1.c.getClassName().equals(ComposeActivity.class.getName());
            boolean isU2Compose = u2.c.getClassName().equals(ComposeActivity.class.getName());

            // Higher counts come first: counts 5 and 2 return -1, putting u1 ahead.
            if (used1 != used2) {
                if (used1 > used2) {
                    return -1;
                } else {
                    return 1;
                }
            } else {
                // On equal counts compose entries sink below app entries; for example both at 2
                // with u1 compose and u2 not returns 1.
                if (isU1Compose && !isU2Compose) {
                    return 1;
                }

                if (!isU1Compose && isU2Compose) {
                    return -1;
                }

                return u1.b.compareTo(u2.b);
            }
        }
    };

    /**
     * Bump the use count of this compose item so gradually the most frequently used items will
     * come to the top of the list.
     */
    static void recordComposeUse(com.flipboard.bottomsheet.commons.c_2.a_2 mixin) {
        // Reads, adds one and writes back in a single editor call; apply persists asynchronously,
        // so a count of 4 becomes 5 in memory at once.
        String key = usageKey(mixin);
        FlipboardManager.getPreferences().edit().putInt(key,
                FlipboardManager.getPreferences().getInt(key, 0) + 1).apply();
    }

    public interface Callback {
        /**
         * Called by flagComment after the report has been started, not after the server replies.
         */
        void onComplete();
    }

    public static void toggleLike(final FeedItem item, final FlipboardActivity activity,
                                  final Section section, final String navFrom) {
        // All like state lives on the primary item d; newLike is the opposite of its current flag,
        // so a liked item gives newLike false.
        final FeedItem d = item.getPrimaryItem();
        final boolean newLike = !d.isLiked();
        final ConfigService service = FlipboardManager.getConfigService(d.socialServiceName());
        // Offline, the flag is set to !newLike, which is its current value, and only a toast is
        // shown.
        if (!NetworkManager.isNetworkAvailable()) {
            d.setLiked(!newLike);
            Resources res = activity.getResources();
            ToastUtil.showError(activity, res.getString(R.string.network_not_available));
        } else if (!newLike && !d.canUnlike(service)) {
            AlertDialogFragment f = new AlertDialogFragment();
            f.setTitleId(R.string.unlike_error_title);
            f.message = StringUtil.format(activity.getString(R.string.unlike_error_unsupported_format), service.getName());
            f.setPositiveButtonId(R.string.ok_button);
            f.show(activity.getSupportFragmentManager(), "error_like");
            d.setLiked(true);
        } else if (flipboardService.getUser().getAccount(service.id) == null) {
            if (!newLike) {
                d.setLiked(false);
            } else {
                AlertDialogFragment f = new AlertDialogFragment();
                f.setTitleId(R.string.login_alert_title);
                f.message = ProvenanceUtil.getLoginMessage(activity, service);
                f.setNegativeButtonId(R.string.cancel_button);
                f.setPositiveButtonId(R.string.ok_button);
                f.listener = new ConfirmDialogListener() {
                    @Override
                    public void onNegative(DialogFragment dialog) {
                        // Declining or cancelling login restores the flag to its value before the
                        // tap.
                        d.setLiked(!newLike);
                    }

                    @Override
                    public void onPositive(DialogFragment dialog) {
                        // For the flipboard service the account login screen opens and the like is
                        // not retried from here; other services use ServiceLoginActivity with
                        // request code 201.
                        if (service.id.equals("flipboard")) {
                            NavigationHelper.openFlipboardLogin(activity, navFrom);
                        } else {
                            Intent intent = new Intent(activity, ServiceLoginActivity.class);
                            intent.putExtra("service", service.id);
                            intent.putExtra("viewSectionAfterSuccess", false);
                            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction");

                            activity.startForResult(intent, 201, new FlipboardActivity.ResultCallback() {
                                @Override
                                public void onResult(int result, Intent data) {
                                    if (result == Activity.RESULT_OK) {
                                        // After a successful service login the like continues
                                        // through the Facebook prompt using the original item and
                                        // newLike.
                                        likeWithFacebookPrompt(service, item, newLike, activity, section, navFrom);
                                    } else {
                                        d.setLiked(!newLike);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancel(DialogFragment dialog) {
                        d.setLiked(!newLike);
                    }
                };
                f.show(activity.getSupportFragmentManager(), "login");
            }
        } else {
            // With an account present the like goes straight to the Facebook prompt check.
            likeWithFacebookPrompt(service, item, newLike, activity, section, navFrom);
        }
    }

    /**
     * Show a Facebook dialog if user has not already picked an option.
     */
    static void likeWithFacebookPrompt(final ConfigService service, final FeedItem item, final boolean newLike, final FlipboardActivity activity, final Section section, final String navFrom) {
        SectionManager user = FlipboardManager.instance.getUser();
        final Account fbAccount = user.getAccount("facebook");
        final SharedPreferences prefs = Settings.getPrefsFor(Facebook.class);
        FeedItem d = item.getPrimaryItem();
        // The prompt appears only when no answer is stored yet, the primary item's service is
        // flipboard, the user is signed in with a Facebook account and the section is a public
        // magazine; after one answer it is never asked again.
        if (!prefs.contains("implicit_share_facebook") && d.getService().equals("flipboard") && !user.isAnonymous() && fbAccount != null && section.isPublicMagazine()) {
            AlertDialogFragment f = new AlertDialogFragment();
            f.setTitleId(R.string.facebook_open_graph_alert_title);
            f.setMessageId(R.string.facebook_open_graph_alert_message);
            f.setPositiveButtonId(R.string.yes_button);
            f.setNegativeButtonId(R.string.no_button);
            f.listener = new ConfirmDialogListener() {
                @Override
                public void onPositive(DialogFragment dialog) {
                    setImplicitShare(true);
                }

                @Override
                public void onNegative(DialogFragment dialog) {
                    setImplicitShare(false);
                }

                private void setImplicitShare(boolean shouldShare) {
                    // The answer goes to both the static flag, which likeItem reads, and
                    // preferences, which the check above reads; the like then proceeds either way.
                    Facebook.implicit_share_facebook = shouldShare;
                    prefs.edit().putBoolean("implicit_share_facebook", shouldShare).apply();
                    likeItem(service, item, newLike, activity, section, navFrom);
                }
            };
            f.show(activity.getSupportFragmentManager(), "implicit_share_facebook");
            return;
        }
        likeItem(service, item, newLike, activity, section, navFrom);
    }

    /**
     * Likes or unlikes an item on Flipboard servers.
     */
    public static void likeOnFlipboard(final FlipboardActivity activity, final Section section, final FeedItem item, final FeedItem d, final String navFrom) {
        FlipboardManager flipboardManager = FlipboardManager.instance;
        // Anonymous users get a sign-in prompt whose continue button opens AccountLoginActivity,
        // and nothing is liked.
        if (flipboardManager.getUser().isAnonymous()) {
            String title = activity.getString(R.string.accept_invite_flipboard_account_required_alert_title);
            String message = ProvenanceUtil.getLoginMessage(activity, FlipboardManager.getConfigService("flipboard"));

            AlertDialogHelper.withNegativeButton(
                    AlertDialogHelper.Companion.create(activity, title, message, true, true)
                            .setPositiveButton(R.string.continue_button, new Function0<Object>() {
                                @Override
                                public Object invoke() {
                                    AccountLoginActivity.start(activity, false, navFrom);
                                    return null;
                                }
                            }),
                    R.string.not_now_button
            ).show();
            return;
        }

        // Without an item activity id the request cannot be built, so a crash report with the
        // section remote id and item JSON is filed and the method returns.
        final String oid = d.getItemActivityId();
        if (oid == null) {
            IllegalStateException exception = new IllegalStateException("Cannot like/unlike an item without oid");
            FlipboardUtils.Severity severity = FlipboardUtils.Severity.WARNING;
            FlipboardUtils.reportCrash(exception, "section: " +
                    section.tocSection.getRemoteid() + ", item: " + JsonParser.toJson(d));
            return;
        }

        // The action is wrapped so it can run either at once or after the Facebook prompt below.
        final Action0 likeAction = new Action0() {
            @Override
            public void call() {
                // The target state is read from d when the action runs, so a prompt shown first
                // does not freeze a stale value.
                FlapRequests.likeItem2(item, d, section, oid, !d.isLiked(), navFrom)
                        .doOnError(new Action1() {
                            @Override
                            public void call(Object result) {
                                // On error the toast text comes from d's liked state at the moment
                                // of the error.
                                String toastMessage = ProvenanceUtil.getLikeMessage(activity,
                                        FlipboardManager.getConfigService("flipboard"),
                                        d.isLiked());
                                ToastUtil.showError(activity, toastMessage);
                            }
                        })
                        .subscribe(new DefaultSubscriber());

                // The flint ad like metric is tracked only when d reads as liked at this point and
                // the item carries an ad with metric values.
                if (d.isLiked()) {
                    Ad flintAd = item.getFlintAd();
                    if (flintAd != null) {
                        AdMetricValues adMetricValues = flintAd.getMetricValues();
                        if (adMetricValues != null) {
                            AdMetrics.track(adMetricValues.like, flintAd, true);
                        }
                    }
                }
            }
        };

        SectionManager sectionManager = FlipboardManager.instance.getUser();
        final Account fbAccount = sectionManager.getAccount("facebook");
        final SharedPreferences prefs = Settings.getPrefsFor(Facebook.class);
        // Same prompt as likeWithFacebookPrompt but without the flipboard-service test; either
        // answer is stored and then the like action runs.
        if (!prefs.contains("implicit_share_facebook") && !sectionManager.isAnonymous() && fbAccount != null && section.isPublicMagazine()) {
            AlertDialogFragment f = new AlertDialogFragment();
            f.setTitleId(R.string.facebook_open_graph_alert_title);
            f.setMessageId(R.string.facebook_open_graph_alert_message);
            f.setPositiveButtonId(R.string.yes_button);
            f.setNegativeButtonId(R.string.no_button);
            f.listener = new ConfirmDialogListener() {
                @Override
                public void onPositive(DialogFragment dialog) {
                    setImplicitShare(true);
                }

                @Override
                public void onNegative(DialogFragment dialog) {
                    setImplicitShare(false);
                }

                private void setImplicitShare(boolean shouldShare) {
                    Facebook.implicit_share_facebook = shouldShare;
                    prefs.edit().putBoolean("implicit_share_facebook", shouldShare).apply();
                    likeAction.call();
                }
            };
            f.show(activity.getSupportFragmentManager(), "implicit_share_facebook");
            return;
        }

        likeAction.call();
    }

    /**
     * Like an item for a social service and inform the user when complete.
     */
    static void likeItem(final ConfigService service, final FeedItem item, final boolean newLike, final FlipboardActivity activity, final Section section, final String navFrom) {
        // The confirmation toast appears only for likes and only when the service defines a
        // past-tense title; it is posted to the main thread.
        final String title = service.pastTenseLikeAlertTitle();
        if (newLike && title != null) {
            FlipboardManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil w1 = activity.getToast();
                    w1.showMessage(0, title);
                    View coverView = activity.getContentView();
                    if (coverView != null) {
                        // The toast is lowered by a sixth of the content height; a 1200-pixel
                        // content view puts it 200 pixels from the top.
                        w1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, coverView.getHeight() / 6);
                    }
                }
            });
        }
        // User-facing handler: logs success, and on error logs and shows the service's like
        // failure message.
        final ComposeCallback<Map<String, Object>> callback = new ComposeCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                log.info("successful %slike, obj: %s", newLike ? "" : "un", result);
            }

            @Override
            public void onError(String errorMessage) {
                log.warning("failed to %slike item: %s", newLike ? "" : "un", errorMessage);
                String toastMessage = ProvenanceUtil.getLikeMessage(activity, service, newLike);
                ToastUtil.showError(activity, toastMessage);
            }

            @Override
            protected FlipboardActivity getActivity() {
                return activity;
            }
        };

        // flipboardCallback reaches callback only through this weak reference; when ref.get()
        // returns null, forwarding and the section save after success are skipped.
        final WeakReference<ComposeCallback<Map<String, Object>>> ref = new WeakReference<ComposeCallback<Map<String, Object>>>(callback);

        final FeedItem d = item.getPrimaryItem();
        // The flag is set before the request, so the UI shows the new state at once; onError and
        // showReloginDialog set it back.
        d.setLiked(newLike);
        ComposeCallback<Map<String, Object>> flipboardCallback = new ComposeCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                // On success the like or unlike usage event is logged, the ad like metric is
                // tracked for likes, and the user's like record is updated before forwarding.
                AdUtils.create(UsageEvent.EventCategory.item, newLike ? UsageEvent.EventAction.like : UsageEvent.EventAction.unlike,
                        section, item, item.getService())
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit();

                AdMetricValues adMetricValues = item.getAdMetricValues();
                if (newLike && adMetricValues != null) {
                    AdMetrics.track(adMetricValues.like, item.getFlintAd(), true);
                }
                FlipboardManager.instance.getUser().recordLike(newLike);
                ComposeCallback<Map<String, Object>> ab = ref.get();
                if (ab != null) {
                    ab.onSuccess(result);
                    section.markUpdated(true);
                    // The section is marked updated and then saved on the io scheduler so disk
                    // work stays off the calling thread.
                    FlipboardManager.observableOnIo(new Runnable() {
                        @Override
                        public void run() {
                            section.save();
                        }
                    });
                }
            }

            @Override
            public void onError(String errorMessage) {
                d.setLiked(!newLike);
                ComposeCallback<Map<String, Object>> ab = ref.get();
                if (ab != null) {
                    ab.onError(errorMessage);
                }
            }

            @Override
            public void showReloginDialog(String reloginUrl, String reloginText) {
                d.setLiked(!newLike);
                ComposeCallback<Map<String, Object>> ab = ref.get();
                if (ab != null) {
                    ab.showReloginDialog(reloginUrl, reloginText);
                }
            }

            @Override
            protected FlipboardActivity getActivity() {
                return activity;
            }
        };

        SectionManager user = FlipboardManager.instance.getUser();
        Account fbAccount = user.getAccount("facebook");

        // A one-entry implicitShare bundle is added only when the stored Facebook choice is true
        // and the same account and public-magazine tests as the prompt pass; otherwise the request
        // gets null.
        Bundle bundle = null;
        if (Facebook.implicit_share_facebook && d.getService().equals("flipboard")
                && !user.isAnonymous() && fbAccount != null && section.isPublicMagazine()) {
            bundle = new Bundle(1);
            bundle.putString("implicitShare", "facebook");
        }

        // LikeRequest is an inner class of the FlapApi instance; it is started with the target
        // state, the optional bundle and the rolling-back callback.
        FlapApi api = FlipboardManager.instance.asService();
        (api.new LikeRequest(user, d)).start(newLike, bundle, flipboardCallback);
    }

    public static void openComposeWithReference(FeedItem item, FlipboardActivity activity, Section section, String navFrom) {
        // Only the reference id, author, link, service and title are copied from the full extras;
        // excerpt, type and partner id are left out.
        Bundle args = buildShareExtras(item, section, navFrom);
        Intent intent = new Intent(activity, ComposeActivity.class);
        intent.putExtra("flipboard.extra.reference", args.getString("flipboard.extra.reference"));
        intent.putExtra("flipboard.extra.reference.author", args.getString("flipboard.extra.reference.author"));
        intent.putExtra("flipboard.extra.reference.link", args.getString("flipboard.extra.reference.link"));
        intent.putExtra("flipboard.extra.reference.service", args.getString("flipboard.extra.reference.service"));
        intent.putExtra("flipboard.extra.reference.title", args.getString("flipboard.extra.reference.title"));
        // The section id is added only when a section exists.
        if (section != null) {
            intent.putExtra("extra_section_id", section.tocSection.getRemoteid());
        }

        activity.startActivity(intent);
    }

    private static Bundle buildShareExtras(FeedItem item, Section section, String navFrom) {
        Bundle args = new Bundle();
        // When enable_flip_no_attrib is true the reference id is left out, so the composer gets
        // content without the item reference.
        if (!FlipboardManager.getPreferences().getBoolean("enable_flip_no_attrib", false)) {
            args.putString("flipboard.extra.reference", item.getId());
        }
        args.putString("flipboard.extra.reference.type", item.getType());
        args.putString("flipboard.extra.reference.item.partner.id", item.getPartnerID());
        if (section != null) {
            args.putString("extra_section_id", section.tocSection.getRemoteid());
        }

        // The current item id is always added, whatever the item's kind.
        args.putString("extra_current_item", item.getIdString());

        // Section items take title and byline from the section and its cover item; status items
        // from the primary item; all others from the item's own title and stripped excerpt.
        if (item.isSection()) {
            if (section.getTitle() != null) {
                args.putString("flipboard.extra.reference.title", section.getTitle());
            }
            FeedItem coverItem = section.coverItem;
            if (coverItem != null) {
                if (coverItem.getAuthorDisplayName() != null) {
                    String formattedAuthor = StringUtil.format(AppInfo.instance.getApplication().getString(R.string.toc_magazine_byline), coverItem.getAuthorDisplayName());
                    if (formattedAuthor != null) {
                        args.putString("flipboard.extra.reference.author", formattedAuthor);
                    }

                    // The excerpt stays empty unless a readers metric exists; the last match wins,
                    // giving the byline, two CRLF pairs, then value and display name, such as
                    // byline, blank line, then 120 readers.
                    String readTo = "";
                    if (coverItem.getCommentary().profileMetrics != null) {
                        List<Metric> profileMetrics = coverItem.getCommentary().profileMetrics;
                        for (int i = 0, m = profileMetrics.size(); i < m; i++) {
                            Metric metric = profileMetrics.get(i);
                            if ("readers".equals(metric.getType())) {
                                readTo = formattedAuthor + "\r\n\r\n" + metric.getValue() + " " + metric.getDisplayName();
                            }
                        }
                    }
                    // The excerpt, possibly empty, is put whenever the cover item has an author
                    // display name.
                    args.putString("flipboard.extra.reference.excerpt", readTo);
                }
            }
        } else if (item.isStatus()) {
            FeedItem d = item.getPrimaryItem();

            if (d.getText() != null) {
                // The title uses plain text, but only when the primary item has text at all.
                args.putString("flipboard.extra.reference.title", d.getPlainText());
            }
            if (d.getAuthorUsername() != null) {
                args.putString("flipboard.extra.reference.author", d.getAuthorUsername());
            }
        } else {
            if (item.getTitle() != null) {
                args.putString("flipboard.extra.reference.title", item.getTitle());
            }
            if (item.getStrippedExcerptText() != null) {
                args.putString("flipboard.extra.reference.excerpt", item.getStrippedExcerptText());
            }
        }

        // The link is always put, even when the source URL is null.
        args.putString("flipboard.extra.reference.link", item.getSourceURL());
        if (item.getService() != null) {
            args.putString("flipboard.extra.reference.service", item.getService());
        }
        args.putString("extra_nav_from", navFrom);
        return args;
    }

    public static void openComments(FeedItem item, Section section, Activity activity, String navFrom) {
        activity.startActivity(CommentsActivity.createIntent(activity, section, item, navFrom));
        // Zero animation resources turn off the transition animation into the comments screen.
        activity.overridePendingTransition(0, 0);
    }

    public static void openDetailSection(FeedItem item, FlipboardActivity activity, String navFrom) {
        final FeedItem d = item.getPrimaryItem();
        // Without a detail link, a new Section is built from the item and its primary item;
        // otherwise the link is opened directly.
        if (d.getDetailSectionLink() == null) {
            if (d.isStatus()) {
                // For status items each child without referrers first gets the primary item as its
                // single referrer; children that already have referrers keep them.
                for (FeedItem feedItem : item.getItems()) {
                    if (feedItem.getReferredByItems() == null)
                        feedItem.setReferredByItems(Collections.singletonList(d));
                }
            }
            NavigationHelper.openSection(activity, new Section(item, d), navFrom);
        } else {
            NavigationHelper.openSectionLink(activity, d.getDetailSectionLink(), navFrom);
        }
    }

    public static void flipItem(final FlipboardActivity activity, final View currentView, final Section section,
                                final FeedItem item, final String navFrom) {
        FlipboardManager flipboardManager = FlipboardManager.instance;
        // Anonymous users only see the account prompt; nothing is flipped.
        if (flipboardManager.getUser().isAnonymous()) {
            final String loginSource = navFrom;
            AlertDialogHelper.withNegativeButton(
                    AlertDialogHelper.Companion.create(activity, R.string.accept_invite_flipboard_account_required_alert_title,
                            R.string.fl_account_intro_detail_text, true, true)
                            .setPositiveButton(R.string.continue_button, new Function0<Object>() {
                                @Override
                                public Object invoke() {
                                    AccountLoginActivity.start(activity, false, loginSource);
                                    return null;
                                }
                            }),
                    R.string.not_now_button).show();
        } else {
            // With the flip sheet enabled the flip UI opens in place; otherwise ShareActivity gets
            // the primary item's source URL and detail as the origin.
            if (activity.flipSheetEnabled) {
                // The flips hint is marked shown as soon as the flip UI path is taken.
                HintStore.getInstance().markShown("hint_item_flips");

                // A source URL is required; without one only a generic flip error toast appears.
                if (item.getSourceURL() != null) {

                    // The flip usage event is logged before the sheet is built.
                    AdUtils.createFlipEvent(navFrom).submit();

                    final FlipUIController controller = new FlipUIController(activity, section, item, navFrom,
                            new FlipUIController.FlipListener() {
                                @Override
                                public void onFlipDone() {
                                    activity.getBottomSheetLayout().a((Runnable) null);
                                }
                            }
                    );

                    controller.commentaryListener = new FlipUIController.CommentaryListener() {
                        @Override
                        public void onCommentaryTapped() {
                            activity.getBottomSheetLayout().a();
                        }
                    };

                    // The view's background is saved and replaced with the light color while the
                    // sheet is up; background stays null when there is no view.
                    final Drawable background;
                    if (currentView != null) {
                        background = currentView.getBackground();
                        int black = ContextCompat.getColor(activity, R.color.background_light);
                        currentView.setBackground(new ColorDrawable(black));
                    } else {
                        background = null;
                    }
                    activity.getBottomSheetLayout().a(new BottomSheetLayout.c_2() {
                        @Override
                        public void a(int state) {
                            // The keyboard is hidden on every state change except
                            // BottomSheetLayout.d_2.d.
                            if (state != BottomSheetLayout.d_2.d) {
                                ViewUtil.hideKeyboard(activity);
                            }
                            // At BottomSheetLayout.d_2.a the listener passes itself to b and
                            // restores the saved background when both view and background exist.
                            if (state == BottomSheetLayout.d_2.a) {
                                activity.getBottomSheetLayout().b(this);
                                if (currentView != null && background != null) {
                                    currentView.setBackground(background);
                                }
                            }
                        }
                    });

                    // The tapped view is animated toward a box in the upper two thirds of the
                    // content view while the sheet opens.
                    if (currentView != null) {
                        Resources resources = activity.getResources();
                        // The box is content width minus two margins by two thirds content height
                        // minus two margins; 1000 by 1500 with margin 20 gives 960 by 960.
                        final float margin = resources.getDimension(R.dimen.container_margin);
                        final float endHeight = (activity.getContentView().getHeight() * 2) / 3 - 2 * margin;
                        final float endWidth = activity.getContentView().getWidth() - 2 * margin;
                        final float scale;
                        // The dimension that overflows the box more decides the scale, and scale
                        // never exceeds 1; a 1200 by 600 view in a 960 box compares 1.25 with
                        // 0.625, so scale is 960/1200 = 0.8.
                        if ((float) currentView.getWidth() / endWidth > (float) currentView.getHeight() / endHeight) {
                            scale = currentView.getWidth() < endWidth ? 1 : endWidth / currentView.getWidth();
                        } else {
                            scale = currentView.getHeight() < endHeight ? 1 : endHeight / currentView.getHeight();
                        }

                        // The view centre is measured relative to the content view; targets move
                        // that centre to the box centre, so offsets 100, 800 on a 1200 by 600 view
                        // give targets -200 and -600.
                        final int[] offsets = ViewUtil.getOffsets(currentView, activity.getContentView(), null);
                        float currentViewX = offsets[0] + currentView.getWidth() / 2f;
                        float currentViewY = offsets[1] + currentView.getHeight() / 2f;
                        final float targetX = endWidth / 2 + margin - currentViewX;
                        final float targetY = endHeight / 2 + margin - currentViewY;

                        // The start colour is the first dominant image colour blended with the
                        // translucent_black_30 colour, or black when there is no image or no
                        // dominant colour.
                        final int startColor;
                        if (item.hasImage()) {
                            int[] dominantColors = item.getAvailableImage().getDominantColors();
                            if (dominantColors.length > 0) {
                                int tint = ContextCompat.getColor(activity, R.color.translucent_black_30);
                                startColor = ViewUtil.blendColors(tint, dominantColors[0]);
                            } else {
                                startColor = ContextCompat.getColor(activity, R.color.black);
                            }
                        } else {
                            startColor = ContextCompat.getColor(activity, R.color.black);
                        }

                        List<View> hiddenViews;
                        // Views between the tapped view and the content view fade while the sheet
                        // opens, and child clipping is turned off along that chain so the scaled
                        // view can draw outside its parents.
                        if (activity.getContentView() != currentView) {
                            hiddenViews = ViewUtil.getViewsBetween(currentView, activity.getContentView());
                            ViewUtil.setClipChildren(currentView, activity.getContentView(), false);
                        } else {
                            hiddenViews = new ArrayList<>();
                        }
                        final ArgbEvaluator evaluator = new ArgbEvaluator();
                        // Hardware layers are set on the fading views for the animation and reset
                        // in the b_2 callback below.
                        for (View s : hiddenViews) {
                            s.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        }
                        final List<View> finalHiddenViews = hiddenViews;
                        activity.getBottomSheetLayout().setPeekSheetTranslation(0f);
                        // The b_2 callback undoes the setup: clipping back on, layer types reset,
                        // alpha back to 1, a transparent sheet background, and then it passes
                        // itself to b.
                        activity.getBottomSheetLayout().a(new com.flipboard.bottomsheet.b_2() {
                            @Override
                            public void a(BottomSheetLayout bottomSheet) {
                                if (activity.getContentView() != currentView) {
                                    ViewUtil.setClipChildren(currentView, activity.getContentView(), true);
                                }

                                for (View s : finalHiddenViews) {
                                    s.setLayerType(View.LAYER_TYPE_NONE, null);
                                    s.setAlpha(1);
                                }
                                bottomSheet.setBackgroundColor(Color.TRANSPARENT);
                                bottomSheet.b(this);
                            }
                        });
                        View parent = (View) currentView.getParent();

                        int backgroundColor;
                        // A parent without a background starts from transparent; any other
                        // background is read as a ColorDrawable colour.
                        if (parent.getBackground() == null) {
                            backgroundColor = Color.TRANSPARENT;
                        } else {
                            backgroundColor = ((ColorDrawable) parent.getBackground()).getColor();
                        }

                        // A fresh ColorDrawable replaces the parent background so its colour can
                        // be animated from the parent colour toward the start colour.
                        final ColorDrawable colorDrawable = new ColorDrawable(backgroundColor);
                        parent.setBackground(colorDrawable);

                        final int finalBackgroundColor = backgroundColor;
                        activity.getBottomSheetLayout().a(controller.view, new com.flipboard.bottomsheet.c_2() {
                            @Override
                            public float a(float y, float height, float visibleHeight, BottomSheetLayout bottomSheet) {
                                // Worked example: sheet height 1000, visible height 400 and y 700
                                // give 300 / 600 * 0.7 = 0.35; y at or below the visible height
                                // gives 0.
                                return Math.max(y - visibleHeight, 0) / (bottomSheet.getHeight() - visibleHeight) * 0.7f;
                            }

                            @Override
                            public void a(float peekHeight, float maxPeekHeight, BottomSheetLayout bottomSheet, View sheet) {
                                // fractionOpen is capped at 1; at 0.5 with scale 0.8 the view sits
                                // halfway to its target at scale 0.9, hidden views have alpha 0.5,
                                // and the parent colour is halfway to the start colour.
                                float fractionOpen = Math.min(peekHeight / maxPeekHeight, 1);

                                currentView.setTranslationX(targetX * fractionOpen);
                                currentView.setTranslationY(targetY * fractionOpen);
                                currentView.setScaleX(1 - (1 - scale) * fractionOpen);
                                currentView.setScaleY(1 - (1 - scale) * fractionOpen);
                                for (View s : finalHiddenViews) {
                                    s.setAlpha(1 - fractionOpen);
                                }
                                colorDrawable.setColor((int) evaluator.evaluate(fractionOpen, finalBackgroundColor, startColor));
                            }
                        });
                    } else {
                        // Without a tapped view there is no animation; only the peek translation
                        // is reset before the flip UI is shown.
                        activity.getBottomSheetLayout().setPeekSheetTranslation(0f);
                        activity.getBottomSheetLayout().a(controller.view);
                    }

                } else {
                    activity.getToast().showMessage(R.drawable.progress_fail, activity.getString(R.string.flip_error_generic));
                }

            } else {
                Intent intent = new Intent(activity, ShareActivity.class);
                // The external share screen gets the primary item's source URL, not the item's
                // own.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, item.getPrimaryItem().getSourceURL());
                intent.putExtra("flipboard.extra.navigating.from", "detail");
                activity.startActivity(intent);
            }
        }
    }

    public static void openInBrowser(FlipboardActivity activity, FeedItem item) {
        // An item without a source URL is not opened at all, even if it has other URLs.
        if (item == null || item.getSourceURL() == null) {
            return;
        }

        String url;
        // The first entry of the item's URL list is preferred over the source URL.
        if (item.getUrls() != null && !item.getUrls().isEmpty()) {
            url = (String) item.getUrls().get(0);
        } else {
            url = item.getSourceURL();
        }

        // When the user's account for the content service holds cookies, the page opens inside the
        // app via openDetail instead of an external browser.
        if (item.getContentService() != null) {
            Account account = flipboardService.getUser().getAccount(item.getContentService());
            if (account != null && account.userService.getCookies() != null) {
                FlipboardUtils.openDetail(activity, url, item.getSectionID());
                return;
            }
        }

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // EXTRA_APPLICATION_ID lets the browser reuse one window for every link the app opens.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, "flipboard");
        activity.startActivity(intent);
    }

    /**
     * Saves an item to the user's read-later service, asking the user to log in first if none is set.
     */
    public static void readLater(final FlipboardActivity activity, final FeedItem item) {
        // Any pending item is cleared first, so only the item from this call can be pending after
        // a login.
        activity.pendingReadLaterItem = null;
        if (flipboardService.getUser().getReadLaterServiceId() != null) {
            SocialHelper.postToService(item, activity);
        } else {
            AlertDialogFragment f = new AlertDialogFragment();
            f.setTitleId(R.string.login_alert_title);
            f.setMessageId(R.string.login_alert_read_later_msg_format);
            f.setNegativeButtonId(R.string.cancel_button);
            f.setPositiveButtonId(R.string.login_button);
            // On login the item is kept in pendingReadLaterItem and ReadLaterActivity starts with
            // request code 1 and finishOnSuccessfulLogin set; cancel leaves nothing pending.
            f.listener = new ConfirmDialogListener() {
                @Override
                public void onPositive(DialogFragment dialog) {
                    // login
                    activity.pendingReadLaterItem = item;
                    Intent intent = new Intent(activity, ReadLaterActivity.class).putExtra("finishOnSuccessfulLogin", true);
                    activity.startActivityForResult(intent, 1);
                }
            };
            f.show(activity.getSupportFragmentManager(), "read_later");
        }
    }

    public static void promoteToCover(final FlipboardActivity activity, final FeedItem item,
                                      final Section section, final UsageEvent.MethodEventData methodUsageEvent,
                                      final String navFrom) {
        // The server request is sent first; its callbacks only log and track the cover edit, with
        // 1 for success and 0 for failure, and never undo the local change below.
        ShareHelper.addItemToMagazine(section, item, new FlapApi.Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                ShareHelper.log.debug("item has been successfully promoted to cover - %s", result);
                MagazineDialogs.trackSectionEdit(section, UsageEvent.EventDataType.change_cover, methodUsageEvent, navFrom, 1);
            }

            @Override
            public void onError(String errorMessage) {
                ShareHelper.log.debug("promoting to cover has failed %s", errorMessage);
                MagazineDialogs.trackSectionEdit(section, UsageEvent.EventDataType.change_cover, methodUsageEvent, navFrom, 0);
            }
        });

        // optimistic update
        FeedItem currentCover = section.coverItem;
        // The existing cover item is changed in place to point at the new item and its cover
        // image, retyped to sectionCover if needed, and falls back to its available image when the
        // item has no cover image.
        if (currentCover != null) {
            currentCover.setMainItem(item);
            currentCover.setCoverImage(item.getCoverImage());
            if (!currentCover.isSectionCover()) {
                currentCover.setType("sectionCover");
            }
            if (currentCover.getCoverImage() == null) {
                currentCover.setCoverImage(currentCover.getAvailableImage());
            }
            // The cover is written back to the section only when ItemResolver accepts the updated
            // cover item.
            if (ItemResolver.isValid(currentCover)) {
                section.coverItem = currentCover;
            }
        }

        // After saving, a TOC item is picked and observers get NEW_TOC_ITEM, then END_UPDATE with
        // refresh set to true, in that order.
        section.markUpdated(true);
        section.save();
        Section.pickTocItem(section);
        section.notifyObservers(Section.SectionMessageType.NEW_TOC_ITEM, null);
        android.support.v4.util.ArrayMap m = new android.support.v4.util.ArrayMap();
        m.put("refresh", true);
        section.notifyObservers(Section.SectionMessageType.END_UPDATE, m);
        // A feed activity is told about the item on the main thread so it can show the new cover.
        if (activity instanceof BaseFeedActivity) {
            FlipboardManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseFeedActivity) activity).onItemLoaded(item);
                }
            });
        }
    }

    public static void removeFromMagazine(final FlipboardActivity activity, final FeedItem item, final Section section) {
        ShareHelper.removeItemFromMagazine(section, item, new FlapApi.Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                ShareHelper.log.debug("item succesfully removed from magazine: %s", result);

                // On success a hide notice for the item is posted on the main thread, then the
                // user is refreshed with false from the callback's own thread.
                FlipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        flipboard.service.User.HideMessage notice = new flipboard.service.User.HideMessage(item, R.string.hidden_item_text_removed);
                        FlipboardManager.instance.getUser().hiddenItemEvents.post(notice);
                    }
                });

                FlipboardManager.instance.getUser().refresh(false);
            }

            @Override
            public void onError(String errorMessage) {
                ShareHelper.log.debug("failure removing item from magazine: %s", errorMessage);
                // Failure leaves the magazine as it was and only shows a delete-failed toast on
                // the main thread.
                FlipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Resources resources = activity.getResources();
                        activity.getToast().showMessage(0, resources.getString(R.string.flip_error_delete_failed));
                    }
                });
            }
        });
    }

    public static void composePost(Account account, FlipboardActivity activity, FeedItem item, Section section, String navFrom) {
        Bundle args = buildShareExtras(item, section, navFrom);
        Intent intent = new Intent(activity, ComposeActivity.class);
        // The selected-account extra is set only for a non-null account.
        if (account != null) {
            intent.putExtra("flipboard.extra.selectedAccount", account.getService());
        }

        // All share extras from buildShareExtras go through, unlike openComposeWithReference,
        // which copies only five.
        intent.putExtras(args);
        intent.putExtra("flipboard.extra.post.service.id", account.getService());
        if (section != null) {
            intent.putExtra("extra_section_id", section.tocSection.getRemoteid());
        }
        // Started with request code 2 so the activity can tell the composer's result apart from
        // other requests.
        activity.startActivityForResult(intent, 2);
    }

    public static void shareToServices(final FlipboardActivity activity, final Section section, final FeedItem item, final String navFrom) {
        // The network check runs first, so offline users always see the toast.
        if (!NetworkManager.isNetworkAvailable()) {
            Resources res = activity.getResources();
            ToastUtil.showError(activity, res.getString(R.string.network_not_available));
        } else if (activity == null || !activity.isActive) {
            return;
        } else {
            final FeedItem d = item.getPrimaryItem();
            // The service comes from the primary item, and the primary item, not the wrapper, is
            // passed on to the share options.
            final ConfigService b = FlipboardManager.getConfigService(d.getService());
            if (SocialHelper.flipboardService.getUser().getAccount(b.id) == null) {
                AlertDialogFragment f = new AlertDialogFragment();
                f.setTitleId(R.string.login_alert_title);
                f.message = StringUtil.format(activity.getString(R.string.login_alert_share_item_msg_format), b.getName());
                f.setNegativeButtonId(R.string.cancel_button);
                f.setPositiveButtonId(R.string.ok_button);
                f.listener = new ConfirmDialogListener() {
                    @Override
                    public void onPositive(DialogFragment dialog) {
                        // login
                        Intent intent = new Intent(activity, ServiceLoginActivity.class);
                        intent.putExtra("service", b.id);
                        intent.putExtra("viewSectionAfterSuccess", false);
                        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction");
                        // Login uses request code 201; only RESULT_OK continues to the share
                        // options, and any other result ends the flow silently.
                        activity.startForResult(intent, 201, new FlipboardActivity.ResultCallback() {
                            @Override
                            public void onResult(int result, Intent data) {
                                if (result == Activity.RESULT_OK) {
                                    showShareOptions(activity, section, d, navFrom);
                                }
                            }
                        });
                    }
                };
                f.show(activity.getSupportFragmentManager(), "login");
            } else {
                showShareOptions(activity, section, d, navFrom);
            }
        }
    }

    /**
     * Offers the service's share actions, running the only one directly when there is just one.
     */
    public static void showShareOptions(final FlipboardActivity activity, final Section section, final FeedItem item, final String navFrom) {
        final ConfigService service = FlipboardManager.getConfigService(item.getService());
        List<String> titles = new ArrayList<>();
        final List<DialogInterface.OnClickListener> actions = new ArrayList<>();
        // One callback serves the direct share request; it runs after the server replies.
        final FlapApi.Callback<Map<String, Object>> callback = new FlapApi.Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                log.info("successfully shared %6s", item.getId());
                // Success logs a share usage event categorised as section or item, with navFrom.
                UsageEvent event = AdUtils.create(item.isSection() ? UsageEvent.EventCategory.section
                        : UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null);
                event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                event.submit();
                final String alertTitle = service.pastTenseShareAlertTitle();
                // The check toast and setShared run on the main thread only when the service
                // defines a past-tense title, so without one the item is not marked shared here.
                if (alertTitle != null) {
                    FlipboardManager.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.getToast().showMessage(R.drawable.progress_check, alertTitle);
                            item.setShared();
                        }
                    });
                }
            }

            @Override
            public void onError(String errorMessage) {
                log.warning("failed to share %s: %s", item.getId(), errorMessage);
                String message;
                // The error text follows shareActionType: retweet, reblog and repost get their own
                // strings; any other value or null gets the generic share error.
                if (service.shareActionType != null) {
                    switch (service.shareActionType) {
                        case "retweet":
                            message = activity.getString(R.string.retweet_error_title);
                            break;
                        case "reblog":
                            message = activity.getString(R.string.reblog_error_title);
                            break;
                        case "repost":
                            message = activity.getString(R.string.repost_error_title);
                            break;
                        default:
                            message = activity.getString(R.string.share_error_title);
                            break;
                    }
                } else {
                    message = activity.getString(R.string.share_error_title);
                }
                ToastUtil.showError(activity, message);
            }
        };
        // Each title added also adds its action at the same index, so titles and actions stay
        // paired for the chooser below.
        String primaryTitle = service.primaryShareButtonTitle();
        if (primaryTitle != null) {
            titles.add(primaryTitle);
            actions.add(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The primary action sends a share request for the item through the FlapApi
                    // service.
                    FlapApi api = flipboardService.asService();
                    (api.new ShareItemRequest(FlipboardManager.instance.getUser(), item)).start(callback);
                }
            });
        }
        String secondaryTitle = service.secondaryShareButtonTitle();
        if (secondaryTitle != null) {
            titles.add(secondaryTitle);
            actions.add(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The secondary action opens the composer with the item as reference instead
                    // of sharing directly.
                    openComposeWithReference(item, activity, section, navFrom);
                }
            });
        }
        // A single action runs at once with a null dialog and which 0; for example a service with
        // only a primary title shares without any dialog.
        if (actions.size() == 1) {
            actions.get(0).onClick(null, 0);
        } else if (titles.size() > 1) {
            AlertDialogFragment f = new AlertDialogFragment();
            f.items = titles.toArray(new CharSequence[titles.size()]);
            f.listener = new ConfirmDialogListener() {
                @Override
                public void onItemSelected(DialogFragment dialog, int which) {
                    actions.get(which).onClick(dialog.getDialog(), which);
                }
            };
            f.show(activity.getSupportFragmentManager(), "choose");
        }
    }

    public interface LoginCallback {
        /**
         * success is true only when an account for the service exists after the login screen
         * returned OK.
         */
        void onLoginResult(boolean success, ConfigService service);
    }

    public static void loginThenCallback(final FlipboardActivity activity, final ConfigService service, final LoginCallback callback) {
        AlertDialogFragment f = new AlertDialogFragment();
        f.setTitleId(R.string.login_alert_title);
        f.message = StringUtil.format(activity.getString(R.string.login_alert_generic_action_msg), service.getName());
        f.setNegativeButtonId(R.string.cancel_button);
        f.setPositiveButtonId(R.string.ok_button);
        f.listener = new ConfirmDialogListener() {
            @Override
            public void onPositive(DialogFragment dialog) {
                // login
                Intent intent = new Intent(activity, ServiceLoginActivity.class);
                intent.putExtra("service", service.id);
                intent.putExtra("viewSectionAfterSuccess", false);
                intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction");
                // Login uses request code 0; the callback fires only on RESULT_OK, so a cancelled
                // login never reaches it.
                activity.startForResult(intent, 0, new FlipboardActivity.ResultCallback() {
                    @Override
                    public void onResult(int result, Intent data) {
                        if (result == Activity.RESULT_OK) {
                            Account account = flipboardService.getUser().getAccount(service.id);
                            callback.onLoginResult(account != null, service);
                        }
                    }
                });
            }
        };
        // This show overload takes the activity rather than a fragment manager.
        f.show(activity, "login");
    }

    public static void postToService(final FeedItem item, final FlipboardActivity activity) {
        final String serviceId = FlipboardManager.instance.getUser().getReadLaterServiceId();
        // Nothing happens when no read-later service is set or the item has no source URL.
        if (serviceId == null || item.getSourceURL() == null) {
            return;
        }

        final ConfigService service = FlipboardManager.getConfigService(String.valueOf(serviceId));
        final String serviceName = service.getName();

        FlapApi api = flipboardService.asService();

        (api.new SaveItemRequest(FlipboardManager.instance.getUser())).start(serviceId, item, new FlapApi.Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                FlipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The read_later usage event records item id, section id, URL, partner id,
                        // item type and the service id.
                        UsageEvent.create(UsageEvent.EventAction.read_later, UsageEvent.EventCategory.general)
                                .set(UsageEvent.CommonEventData.item_id, item.getId())
                                .set(UsageEvent.CommonEventData.section_id, item.getSectionID())
                                .set(UsageEvent.CommonEventData.url, item.getSourceURL())
                                .set(UsageEvent.CommonEventData.item_partner_id, item.getPartnerID())
                                .set(UsageEvent.CommonEventData.item_type, item.getType())
                                .set(UsageEvent.CommonEventData.type, service.id)
                                .submit();

                        Resources res = activity.getResources();
                        String successFormat = res.getString(R.string.saved_to_read_later_service_format);
                        String message = StringUtil.format(successFormat, serviceName);
                        activity.getToast().showMessage(0, message);
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                // Failure logs the service id, URL and error, then shows a toast naming the
                // service.
                log.warning("failed to save item to %s [%s]: %s", serviceId, item.getSourceURL(), errorMessage);
                FlipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Resources res = activity.getResources();
                        String failedFormat = res.getString(R.string.read_later_error_title_format);
                        String message = StringUtil.format(failedFormat, serviceName);
                        activity.getToast().showMessage(0, message);
                    }
                });
            }
        });
    }

    /**
     * Blocks or unblocks the author of the section, asking for confirmation before blocking.
     */
    public static void toggleBlockAuthor(final Section section, final FlipboardActivity activity) {
        // Both requests target the section's user id on the flipboard service, chosen from the
        // blocked state when this method runs.
        Observable action = section.isBlocked()
                ? FlapRequests.getClient2().unblock(Collections.singletonList(section.tocSection.getUserid()), "flipboard")
                : FlapRequests.getClient2().block(Collections.singletonList(section.tocSection.getUserid()), "flipboard");
        // The chain is built here but not subscribed, so no request is sent until a subscribe call
        // below.
        final Observable f_ = action.subscribeOn(Schedulers.io())
                .compose(AndroidObservables.bindActivity(activity))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // On completion the blocking flag is set to the opposite of the state read
                        // at that time, flipping it once per finished request.
                        section.tocSection.setBlockingAuthor(!section.isBlocked());
                    }
                })
                .doOnError(new Action1() {
                    @Override
                    public void call(Object throwable) {
                        // Any failure shows the generic failure toast and leaves the blocking flag
                        // unchanged.
                        ToastUtil.showError(activity, activity.getString(R.string.compose_upload_failed_title));
                    }
                });

        // Unblocking runs at once; blocking first asks for confirmation with the author's name in
        // the title, and cancelling sends nothing.
        if (section.isBlocked()) {
            f_.subscribe(new DefaultSubscriber());
        } else {
            AlertDialogFragment f = new AlertDialogFragment();
            f.title = activity.getString(R.string.block_user_alert_title, section.getAuthorName());
            f.message = activity.getResources().getString(R.string.block_user_alert_message);
            f.setNegativeButtonId(R.string.block_user_cancel_button);
            f.setPositiveButtonId(R.string.block_user_confirm_button);
            f.listener = new ConfirmDialogListener() {
                @Override
                public void onPositive(DialogFragment dialog) {
                    f_.subscribe(new DefaultSubscriber());
                }
            };
            f.show(activity, "block");
        }
    }

    public static void muteDomain(final FlipboardActivity activity, final FeedItem item, final View.OnClickListener confirmCallback, final View.OnClickListener cancelCallback) {
        AlertDialogFragment f = new AlertDialogFragment();
        f.setTitleId(R.string.show_less_mute_domain);
        // The message names the item's source domain so the user sees exactly what will be muted.
        f.message = StringUtil.format(activity.getResources().getString(R.string.confirm_mute_user_optional_msg_format), item.getSourceDomain());
        f.setNegativeButtonId(R.string.cancel_button);
        f.setPositiveButtonId(R.string.hide_confirm_button);
        f.listener = new ConfirmDialogListener() {
            @Override
            public void onPositive(DialogFragment dialog) {
                SectionManager sectionManager = FlipboardManager.instance.getUser();
                String sourceDomain = item.getSourceDomain();
                // The mute is written into user state, then sections are told on the main thread
                // that they changed, before the confirm callback runs with a null view.
                sectionManager.updateUserState(new MuteDomain(sectionManager, sourceDomain));
                FlipboardManager.runOnMainThread(new NotifySectionsChanged(sectionManager));
                if (confirmCallback != null) {
                    confirmCallback.onClick(null);
                }
            }

            // Both the negative button and cancelling call the cancel callback, so callers need
            // only one path for no change.
            @Override
            public void onNegative(DialogFragment dialog) {
                if (cancelCallback != null) {
                    cancelCallback.onClick(null);
                }
            }

            @Override
            public void onCancel(DialogFragment dialog) {
                if (cancelCallback != null) {
                    cancelCallback.onClick(null);
                }
            }
        };
        f.show(activity, "mute_source");
    }

    public static void flagComment(final Commentary commentary, final Section section, final FeedItem item, final android.support.v4.app.FragmentManager fragment, final Callback callback, final View view) {
        AlertDialogFragment f = new AlertDialogFragment();
        f.setTitleId(R.string.are_you_sure);
        f.setMessageId(R.string.report_author_alert_message);
        f.setNegativeButtonId(R.string.cancel_button);
        f.setPositiveButtonId(R.string.flag_inappropriate);
        f.listener = new ConfirmDialogListener() {
            @Override
            public void onPositive(DialogFragment dialog) {
                reportComment(commentary, section, item, view);
                callback.onComplete();
            }
        };
        f.show(fragment, "flag_comment");
    }

    public static void reportComment(final Commentary comment, Section section, FeedItem item, View animatorView) {
        // The flag request runs on the io scheduler and is bound to the given view, with results
        // ignored by ActionSubscriber.
        Observable o = FlapRequests.flagComment2(section, item, comment.id, "reportComment")
                .subscribeOn(Schedulers.io())
                .compose(AndroidObservables.bindView(animatorView));
        o.subscribe(new ActionSubscriber());

        // Mute the comment's author
        UserState.MutedAuthor mutedAuthor = new UserState.MutedAuthor();
        mutedAuthor.authorUsername = comment.authorUsername;
        mutedAuthor.authorDisplayName = comment.authorDisplayName;
        mutedAuthor.authorID = comment.userid;
        mutedAuthor.serviceName = comment.service;
        FlipboardManager.instance.getUser().muteAuthors(Arrays.asList(mutedAuthor));
    }

    public static void voteComment2(Commentary comment, Commentary.CommentVote vote) {
        // The vote is sent by its enum name on the io scheduler; its result is ignored.
        Observable o = FlapRequests.getClient2().voteComment(comment.id, vote.name())
                .subscribeOn(Schedulers.io());

        o.subscribe(new ActionSubscriber());
    }

    /**
     * Holds the flag dialog for items and magazine covers; the server reply is only logged.
     */
    public static final class FlagHelper {
        public static void flagItem2(final FlipboardActivity activity, final Section section, final FeedItem item, final String navFrom, final boolean isSectionCoverOrSelf, final View.OnClickListener confirmCallback, final View.OnClickListener cancelCallback) {
            AlertDialogFragment f = new AlertDialogFragment();
            f.setTitleId(R.string.flag_inappropriate_confirm_title);
            f.setMessageId(R.string.flag_inappropriate_confirm_message);
            f.setNegativeButtonId(R.string.cancel_button);
            f.setPositiveButtonId(R.string.flag_inappropriate);
            f.listener = new ConfirmDialogListener() {
                @Override
                public void onPositive(DialogFragment dialog) {
                    // For a section cover or the section itself, the flagged magazine's URL is
                    // recorded in user state; a null URL records nothing.
                    if (isSectionCoverOrSelf) {
                        SectionManager sectionManager = FlipboardManager.instance.getUser();
                        FeedItem flagged = item;
                        String magazineUrl = flagged.getSourceURL();
                        if (magazineUrl != null) {
                            sectionManager.updateUserState(new RecordFlaggedMagazine(sectionManager, magazineUrl, flagged));
                        }
                    }

                    FlipboardManager flipboardManager = FlipboardManager.instance;
                    // The FLAGGED_ITEM user event is posted before the request, so listeners can
                    // react without waiting for the server.
                    flipboardManager.getUser().userEvents.post(new SectionManager.UserEvent(SectionManager.UserEventType.FLAGGED_ITEM, item));

                    String originSectionId = item.getSectionIdToReportWhenFlagged();
                    // The item's own report section id is preferred, falling back to the current
                    // section's remote id.
                    String targetSectionId = (originSectionId != null) ? originSectionId : section.tocSection.getRemoteid();
                    final String socialId = item.getSocialId();

                    Observable flagOperation;
                    // Section covers flag the whole magazine; other items are flagged by social
                    // id, section and source URL.
                    if (item.isSectionCover()) {
                        flagOperation = FlapRequests.getClient2().flagMagazine(targetSectionId, navFrom);
                    } else {
                        flagOperation = FlapRequests.getClient2().flagItem(socialId, targetSectionId, item.getSourceURL(), navFrom);
                    }

                    Observable o = flagOperation
                            .subscribeOn(Schedulers.io());
                    // The reply is only logged; a false success flag and an error both log a
                    // warning, and nothing is shown to the user.
                    o.subscribe(new ActionSubscriber<FlipboardBaseResponse>() {
                        @Override
                        public void onNext(FlipboardBaseResponse reply) {
                            if (reply.success) {
                                SocialHelper.log.info("successfully flagged item %s ", socialId);
                            } else {
                                Log2.main.warning("failed to flag %s ", socialId);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Log2.main.warning("failed to flag %s ", socialId);
                        }
                    });

                    // The confirm callback runs right after the request starts, not after the
                    // server replies.
                    if (confirmCallback != null) {
                        confirmCallback.onClick(null);
                    }
                }

                @Override
                public void onNegative(DialogFragment dialog) {
                    // Negative and cancel both call the cancel callback when one is given.
                    if (cancelCallback != null) {
                        cancelCallback.onClick(null);
                    }
                }

                @Override
                public void onCancel(DialogFragment dialog) {
                    if (cancelCallback != null) {
                        cancelCallback.onClick(null);
                    }
                }
            };
            f.show(activity.getSupportFragmentManager(), "flag");
        }
    }

}
