/*
 * Shows the first-run cover screen: a styled tagline over a panning image and a Continue button
 * that either opens login under request 1338 or starts first launch directly. A successful login
 * subscribes a new account to the configured default sections, clears the first-launch state and
 * restarts the app at its launch screen. Each resume and pause logs enter and exit usage events,
 * and awaitingSignIn with suppressUsageEvents keeps the login round trip from being logged as a
 * new visit. It also counts cover views, handles a pending referral link and schedules or cancels
 * the first-launch reminder.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import flipboard.app.AnalyticsProvider;
import flipboard.app.R;
import flipboard.gui.IconButton;
import flipboard.gui.PanningImageView;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.service.ReferredHandler;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.toolbox.ActivityEvents;
import flipboard.toolbox.events.ActionSubscriber;
import flipboard.toolbox.events.AndroidObservables;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FirstLaunch;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.Log2;
import flipboard.util.OnboardingPrefs;
import flipboard.util.ReferralUtil;
import flipboard.util.TextHelper;

import java.util.List;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FirstLaunchCoverActivity extends FlipboardActivity {
    @BindView(R.id.cover_view)
    PanningImageView coverPanningImageView;
    @BindView(R.id.continue_button)
    IconButton continueButton;
    /**
     * While true, onResume and onPause log nothing; onPause copies awaitingSignIn into it, and a
     * failed login resets it.
     */
    private boolean suppressUsageEvents;
    /**
     * Set when Continue opens login and cleared on each resume.
     */
    private boolean awaitingSignIn;

    private String partnerId;
    private long startTime = 0L;
    private int pageViewCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkFirstLaunch = false;
        // The refresh flag is cleared on every creation, for logged-in and anonymous users alike.
        FlipboardManager.INSTANCE.clearNeedsRefresh();
        setContentView(R.layout.first_launch_cover);
        ButterKnife.bind(this);

        // The tagline is two uppercased lines: the app title in the bold typeface, then the value
        // proposition in the default style.
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        final String tagLine1 = getString(R.string.flipboard_app_title).toUpperCase();
        TextHelper.appendStyled(spannable, tagLine1, FlipboardManager.INSTANCE.getBoldTypeface());
        spannable.append("\n");
        final String tagLine2 = getString(R.string.first_launch_cover_value_prop_title_news_for_every_passion).toUpperCase();
        spannable.append(tagLine2);
        TextView tagLine = (TextView)findViewById(R.id.first_launch_cover_tagline);
        tagLine.setText(spannable);

        // A view is counted only when the creation event is for this very instance, compared by
        // reference, so other activities being created add nothing.
        ActivityEvents.INSTANCE.getEvents()
                .compose(AndroidObservables.bindActivity(this))
                .subscribe(new Action1() {
                    @Override
                    final public void call(Object value) {
                        ActivityEvents.ActivityEvent event = (ActivityEvents.ActivityEvent) value;
                        if (event instanceof ActivityEvents.ActivityEvent.ActivityCreatedEvent) {
                            if (event.activity == FirstLaunchCoverActivity.this) {
                                int viewCount = FlipboardManager.INSTANCE.getPreferences().getInt("app_view_count", 0);
                                viewCount += 1;
                                FlipboardManager.INSTANCE.getPreferences().edit().putInt("app_view_count", viewCount).apply();
                            }
                        }
                    }
                });
        Intent intent = getIntent();

        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onNotificationClicked();
            // clear the extra
            intent.removeExtra("extra_from_reminder_notification");
        }

        navFrom = intent.getStringExtra("flipboard_nav_from");
        partnerId = intent.getStringExtra("usage_partner_id");

        // A lengthened referral link arriving within ReferredHandler.TIMEOUT_MS of this point is
        // handled and closes the cover; a later one is only logged, and errors leave the cover
        // showing.
        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            final long start = SystemClock.elapsedRealtime();
            Observable observable = ReferredHandler.lengthenSubject.compose(AndroidObservables.bindActivity(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            observable.subscribe(new ActionSubscriber() {
                @Override
                public final void onNext(Object value) {
                    LengthenURLResponse result = (LengthenURLResponse) value;
                    if (SystemClock.elapsedRealtime() - start > ReferredHandler.TIMEOUT_MS) {
                        Log2.logger.info("FirstLaunchCoverActivity handle timeout");
                        return;
                    }
                    ReferralUtil.handleReferral(FirstLaunchCoverActivity.this, result.result, "firstlaunch", null);
                    FirstLaunchCoverActivity.this.finish();
                }

                @Override
                public final void onError(Throwable e) {
                }
            });
        }
    }

    private String navFrom;

    /**
     * Marks whether Continue was tapped since the last resume and becomes the exit event's success
     * value.
     */
    private boolean continueClicked;

    @Override
    protected void onResume() {
        super.onResume();
        FirstLaunch.showFirstLaunchDialogs(this);
        FirstLaunchReminderReceiver.cancelReminder(this);
        // Users with pending account details see a finish-setup label instead of get-started.
        if (FlipboardManager.INSTANCE.getPreferences().getBoolean("pref_pending_account_details", false)) {
            continueButton.setText(R.string.finish_account_setup);
        } else {
            continueButton.setText(R.string.first_launch_get_started_button);
        }
        if (coverPanningImageView != null) {
            coverPanningImageView.startPanning();
        }
        continueClicked = false;
        awaitingSignIn = false;
        // Each logged resume sends an enter event and a Firebase first_launch_cover event, both
        // carrying the current app_view_count.
        if (!suppressUsageEvents) {
            int viewCount = FlipboardManager.INSTANCE.getPreferences().getInt("app_view_count", 0);
            final UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, "cover")
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.partner_id, partnerId)
                    .set(UsageEvent.CommonEventData.view_count, viewCount);
            event.submit();

            Bundle args = new Bundle();
            args.putString("source", navFrom);
            args.putInt("quantity", viewCount);
            AnalyticsProvider.getFirebaseAnalytics2().logEvent("first_launch_cover", args);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (coverPanningImageView != null) {
            coverPanningImageView.stopPanning();
        }
        if (!suppressUsageEvents) {
            final UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, "cover")
                    .set(UsageEvent.CommonEventData.success, !continueClicked ? 0 : 1)
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.partner_id, partnerId);
            event.submit();
        }
        // Copied after the exit event, so the tap that opens login still logs its exit. Trace:
        // Continue sets awaitingSignIn, onPause logs and sets this true; a failed login resets it
        // in onActivityResult before onResume, which then logs enter again; a successful one
        // leaves it true, so the return is not logged.
        suppressUsageEvents = awaitingSignIn;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the cover before first launch is cleared schedules a reminder.
        if (FlipboardManager.INSTANCE.isFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
    }

    @OnClick({R.id.cover_view})
    public void onClickCover() {
    }

    @OnClick({R.id.continue_button})
    public void onClickContinue() {
        continueClicked = true;
        boolean isAnonymous = FlipboardManager.INSTANCE.getUser().isAnonymous();
        // Pending account details only count for a user who is not anonymous.
        boolean pendingAccountDetails = !isAnonymous && FlipboardManager.INSTANCE.getPreferences().getBoolean("pref_pending_account_details", false);
        boolean pendingCategorySubscribe = FlipboardManager.INSTANCE.isNeedsRefresh();
        // A pending refresh always goes straight to first launch; otherwise anonymous users and
        // users with pending details go to login. E.g. an anonymous user with no refresh pending
        // gets login, and the same user with a refresh pending gets first launch.
        if (!pendingCategorySubscribe && (isAnonymous || pendingAccountDetails)) {
            awaitingSignIn = true;
            AccountLoginActivity.startForResult(this, false, true, "firstlaunch", 1338);
        } else {
            FirstLaunchHelper.startFirstLaunch(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1338) {
            // Only an OK result with a non-anonymous user counts; otherwise suppressUsageEvents is
            // reset so the next resume logs an enter event. Missing result data counts as a new
            // account.
            if (resultCode == Activity.RESULT_OK && !FlipboardManager.INSTANCE.getUser().isAnonymous()) {
                /* Did the user choose to log in to an existing account, or is this a brand-new (or just brand-new-to-this-phone) account? */
                final boolean isExistingAccount = (data != null) && data.getBooleanExtra("logged_into_existing_account", false);
                if (!isExistingAccount) {
                    // Subscribe a new account to the default topic sections.
                    OnboardingPrefs.putPreferenceInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 2);
                    ConfigFirstLaunch firstLaunch = FlipboardManager.INSTANCE.getFirstLaunchConfig();
                    if (firstLaunch != null && firstLaunch.TopicPickerDefaultSections != null) {
                        List<FirstRunSection> seeds = firstLaunch.TopicPickerDefaultSections;
                        SectionManager user = FlipboardManager.INSTANCE.getUser();
                        int size = seeds.size();
                        // Each default section becomes a Section added to the user, and only the
                        // call for the last one passes true as the third argument; a null config
                        // or list adds nothing, and an empty list makes no calls.
                        for (int i = 0; i < size; i++) {
                            FirstRunSection seed = seeds.get(i);
                            Section section = new Section(seed, seed.title);
                            user.addSection(section, true, i == size - 1, "firstlaunch", null);
                        }
                    }
                }
                // Runs for new and existing accounts alike; the launch intent then clears any
                // existing task the launch screen belongs to before starting it.
                FlipboardManager.INSTANCE.clearFirstLaunch();
                FlipboardManager.INSTANCE.clearNeedsRefresh();
                FlipboardManager.INSTANCE.getPreferences().edit().remove("key_playstore_flipit_redirect").apply();
                {
                    Intent intent = LaunchActivity.getLaunchIntent(FirstLaunchCoverActivity.this);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            } else {
                /* User canceled or wasn't logged in after all. */
                suppressUsageEvents = false;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    final public String getPageName() {
        return "firstlaunch_cover";
    }
}
