/*
 * Runs the first-run category picker. It closes at once unless this is a first launch with a
 * config. It seeds the shared FlipboardManager selection set with preselected sections and fills a
 * paged cover view with grids of category tiles, and the last page carries the done button. Tile
 * taps add or remove sections in that set and enable the button once at least minSelectedSections
 * are chosen. Done or sign-in leads to login under request 1337, whose result starts first launch
 * for a new account or opens the main screen for an existing one. Lifecycle callbacks log usage
 * events and schedule or cancel a reminder.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.firstrun.FirstLaunchCoverView;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.service.ReferredHandler;
import flipboard.toolbox.events.ActionSubscriber;
import flipboard.toolbox.events.AndroidObservables;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FirstLaunch;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.Log2;
import flipboard.util.ReferralUtil;

import java.util.Set;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/* The first-run experience. */
public class FirstLaunchCategoryPickerActivity extends FlipboardActivity {
    /**
     * Static, so it is shared by every instance: onSignInClicked sets it, onResume clears it and
     * onPause reads it to mark the exit event successful.
     */
    private static boolean signInClicked;
    /** Minimum number of selected categories needed to continue. */
    private static int minSelectedSections = 1;
    /**
     * Once true, onResume and onPause log no more usage events; doneSelecting and a successful
     * login set it, and a failed login resets it.
     */
    private boolean exitingFirstLaunch;
    private FirstLaunchCoverView pager;

    private String partnerId;
    private long startTime = 0L;
    private int pageViewCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Outside a first launch the picker has nothing to do, so it closes before building any
        // view.
        if (!FlipboardManager.INSTANCE.isFirstLaunch()) {
            finish();
            return;
        }

        final ConfigFirstLaunch config = FlipboardManager.INSTANCE.getFirstLaunchConfig();
        if (config == null) {
            Log2.logger.error("Exception loading first launch config, can't create a new flipboard now");
            finish();
            return;
        }

        checkFirstLaunch = false;
        // Users who are not logged in start from a reset first-run state, so the preselected
        // sections added below go into a fresh selection; a logged-in user keeps the current one.
        if (!flipboardManager.getUser().isLoggedIn()) {
            flipboardManager.resetFirstRunState();
            FlipboardManager.INSTANCE.clearNeedsRefresh();
        }

        // Preselected sections join the shared set, so their tiles start selected and count
        // towards minSelectedSections; re-adding one already in the set changes nothing.
        for (FirstRunSection section : config.SectionsToChooseFrom) {
            if (section.preselected) {
                FlipboardManager.INSTANCE.getFirstRunSections().add(section);
            }
        }

        Intent intent = getIntent();
        navFrom = intent.getStringExtra("flipboard_nav_from");
        partnerId = intent.getStringExtra("usage_partner_id");

        // A lengthened referral link is handled and closes the picker, unless it arrives more than
        // ReferredHandler.TIMEOUT_MS after this point, in which case it is only logged.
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
                        Log2.logger.info("FirstLaunchCategoryPickerActivity handle timeout");
                        return;
                    }
                    Log2.logger.info("FirstLaunchCategoryPickerActivity handling flipit referral");
                    ReferralUtil.handleReferral(FirstLaunchCategoryPickerActivity.this, result.result, "firstlaunch", null);
                    FirstLaunchCategoryPickerActivity.this.finish();
                }

                @Override
                public final void onError(Throwable e) {
                }
            });
        }


        pager = new FirstLaunchCoverView(this);
        setSupportContentView(pager);

        Set<FirstRunSection> selectedSections = FlipboardManager.INSTANCE.getFirstRunSections();
        if (config != null) {
            SelectCategoriesGrid grid = null;
            // Each page of the picker holds up to 18 category tiles.
            int pageCount = (int) Math.ceil(config.SectionsToChooseFrom.size() / 18.0);
            int index = 0;
            for (FirstRunSection section : config.SectionsToChooseFrom) {
                // A new page starts at index 0, 18, 36 and so on, and grid then points at that
                // page's grid, so each following tile lands on the newest page.
                if (index % 18.0 == 0.0) {
                    View page = FirstLaunchCoverView.inflate(pager.getContext(), R.layout.first_run_pick_categories, null);
                    grid = (SelectCategoriesGrid) page.findViewById(R.id.first_run_categories_grid);
                    View flipHint = page.findViewById(R.id.flip_hint);
                    // The left side is the 1-based number of the page being built; for 40 sections
                    // pageCount is ceil(40/18.0) = 3, so pages 1 and 2 get the flip hint and only
                    // page 3, started at index 36, gets the done button.
                    if ((int) (index / 18.0 + 1.0) < pageCount) {
                        flipHint.setVisibility(View.VISIBLE);
                    } else {
                        // Done and sign-in are the same view, so whatever the pager does to
                        // signInButton also applies to the done button.
                        pager.doneButton = (Button) page.findViewById(R.id.first_run_done_button);
                        pager.signInButton = pager.doneButton;
                        // With no pending account the label becomes the next-button text;
                        // otherwise the layout's own label stays.
                        if (FlipboardManager.INSTANCE.getPendingAccount() == null) {
                            pager.doneButton.setText(R.string.next_button);
                        }
                        pager.doneButton.setVisibility(View.VISIBLE);
                        pager.lastPage = page;
                        pager.updateDoneButton();
                    }
                    pager.addPage(page);
                }
                index++;
                boolean selected = selectedSections.contains(section);
                View tile = SelectCategoriesGrid.inflate(grid.getContext(), R.layout.first_run_category_tile, null);
                // The tag carries the section so onTileClicked can recover it from the tapped
                // view.
                tile.setTag(section);
                // A missing selected image name is derived from the mask name by replacing every
                // "mask" with "active", e.g. "news_mask" becomes "news_active".
                if (section.selectedImageName == null && section.maskImageName != null) {
                    section.selectedImageName = section.maskImageName.replace("mask", "active");
                }
                FLStaticTextView title = (FLStaticTextView) tile.findViewById(R.id.first_run_tile_title);
                title.setText(section.title);
                grid.addView(tile);
                if (grid.hideTileOverlay) {
                    ((ImageView) tile.findViewById(R.id.first_run_tile_overlay)).setVisibility(View.GONE);
                }
                SelectCategoriesGrid.setTileSelected(grid.getContext(), tile, title, section, selected);
            }
        }
        // The requested start page applies first; a position saved by onSaveInstanceState then
        // overrides it when the activity is recreated.
        pager.setCurrentViewIndex(intent.getIntExtra("extra_first_launch_start_page", 0));

        if (savedInstanceState != null) {
            int currentItem = savedInstanceState.getInt("flip_position");
            pager.setCurrentViewIndex(currentItem);
        }
        setContentView(pager);
        // With minSelectedSections at 1 the button stays disabled until one section is selected,
        // preselected ones included.
        pager.setSignInEnabled(FlipboardManager.INSTANCE.getFirstRunSections().size() >= minSelectedSections);

        // A launch from the reminder notification is reported, and the extra is removed so later
        // reads of this intent no longer see the flag.
        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onNotificationClicked();
            // clear the extra
            intent.removeExtra("extra_from_reminder_notification");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return shows any pending first-launch dialogs and cancels a scheduled reminder.
        FirstLaunch.showFirstLaunchDialogs(this);
        FirstLaunchReminderReceiver.cancelReminder(this);
        // Both flags restart from false on each resume, so only later actions affect onDestroy and
        // the next exit event.
        keepReminder = false;
        signInClicked = false;
        boolean notLoggedIn = !FlipboardManager.INSTANCE.getUser().isLoggedIn();
        if (!exitingFirstLaunch) {
            final FirstLaunchCoverView.PageType currentPageType = pager.getCurrentPageType();
            // && binds tighter than ||: the cover page is logged only for users not logged in, the
            // category selector page for every user. E.g. a logged-in user on the selector gets
            // method existing_user and no view count.
            if (notLoggedIn && FirstLaunchCoverView.PageType.cover.equals(currentPageType) || FirstLaunchCoverView.PageType.category_selector.equals(currentPageType)) {
                final UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
                event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                event.set(UsageEvent.CommonEventData.partner_id, partnerId);
                event.set(UsageEvent.CommonEventData.type, currentPageType);
                if (notLoggedIn && FirstLaunchCoverView.PageType.cover.equals(currentPageType)) {
                    // Only a not-logged-in visit to the cover page increments the stored
                    // app_view_count, e.g. 4 becomes 5, and the new value goes into the event.
                    int viewCount = sharedPreferences.getInt("app_view_count", 0);
                    viewCount += 1;
                    sharedPreferences.edit().putInt("app_view_count", viewCount).apply();
                    event.set(UsageEvent.CommonEventData.view_count, viewCount);
                }
                if (notLoggedIn) {
                    event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                } else {
                    event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                }
                event.submit();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        boolean notLoggedIn = !FlipboardManager.INSTANCE.getUser().isLoggedIn();
        // Exit is logged only while first launch is still underway for a user not logged in;
        // success is 1 only if sign-in was tapped since the last resume.
        if (!exitingFirstLaunch && notLoggedIn) {
            final UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
            event.set(UsageEvent.CommonEventData.nav_from, navFrom);
            event.set(UsageEvent.CommonEventData.partner_id, partnerId);
            event.set(UsageEvent.CommonEventData.type, pager.getCurrentPageType());
            if (!signInClicked) {
                event.set(UsageEvent.CommonEventData.success, 0);
            } else {
                event.set(UsageEvent.CommonEventData.success, 1);
            }
            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
            event.submit();
        }

    }

    private boolean keepReminder;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying the picker before first launch is cleared leaves a reminder scheduled, unless
        // keepReminder is set.
        if (!keepReminder && FlipboardManager.INSTANCE.isFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("flip_position", pager.getCurrentViewIndex());
    }

    public void onFirstLaunchClick(View view) {
    }

    public void onSignInClicked(View view) {
        signInClicked = true;
        FlipboardManager.INSTANCE.setSavedBundle(null);
        AccountLoginActivity.startForResult(this, true, true, "firstlaunch", 1337);
    }

    public void doneSelecting(View view) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        event.set(UsageEvent.CommonEventData.partner_id, partnerId);
        event.set(UsageEvent.CommonEventData.type, FirstLaunchCoverView.PageType.category_selector);
        event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
        event.set(UsageEvent.CommonEventData.success, 1);
        event.submit();

        // Set before any branch, so the pause caused by the dialog or the next screen logs no
        // second exit event.
        exitingFirstLaunch = true;
        // When AppInfo reports the clock is not after build time, a date dialog is shown;
        // otherwise a pending refresh starts first launch directly, and anything else goes to
        // login first.
        if (!AppInfo.INSTANCE.isAfterBuildTime()) {
            /* Something is up with this phone's clock. */
            AlertDialogFragment dialogFragment = new AlertDialogFragment();
            dialogFragment.setPositiveButton(R.string.ok_button);
            dialogFragment.setMessage(R.string.date_not_set);
            dialogFragment.show(getSupportFragmentManager(), "date");
        } else if (FlipboardManager.INSTANCE.isNeedsRefresh()) {
            FirstLaunchHelper.startFirstLaunch(this);
        } else {
            AccountLoginActivity.startForResult(this, false, true, "firstlaunch", 1337);
        }
    }

    private String navFrom;

    /** Toggles the selection of the clicked category tile. */
    public void onTileClicked(View vv) {
        FirstRunSection section = (FirstRunSection) vv.getTag();
        boolean selected;
        Set<FirstRunSection> selectedSections = FlipboardManager.INSTANCE.getFirstRunSections();
        // remove returns true only when the section was selected, so one call both tests and
        // deselects; otherwise the section is added.
        if (selectedSections.remove(section)) {
            /* Deselect it. */
            selected = false;
        } else {
            /* Select it. */
            selected = true;
            selectedSections.add(section);
        }
        // Re-checked after every toggle, e.g. removing the only selected section disables the
        // button.
        pager.setSignInEnabled(selectedSections.size() >= minSelectedSections);
        FLStaticTextView name = (FLStaticTextView) vv.findViewById(R.id.first_run_tile_title);
        SelectCategoriesGrid.setTileSelected(FirstLaunchCategoryPickerActivity.this, vv, name, section, selected);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1337) {
            // Only an OK result with a non-anonymous user counts as signed in; anything else
            // resets exitingFirstLaunch so events are logged again. Missing result data counts as
            // a new account.
            if (resultCode == Activity.RESULT_OK && !FlipboardManager.INSTANCE.getUser().isAnonymous()) {
                exitingFirstLaunch = true;
                /* Did the user choose to log in to an existing account, or is this a brand-new (or just brand-new-to-this-phone) account? */
                final boolean isExistingAccount = (data != null) && data.getBooleanExtra("logged_into_existing_account", false);
                if (!isExistingAccount) {
                    // Start first launch from a posted task rather than right away.
                    FlipboardManager.INSTANCE.postToMainThread(new Runnable() {
                        @Override
                        final public void run() {
                            FirstLaunchHelper.startFirstLaunch(FirstLaunchCategoryPickerActivity.this);
                        }
                    });
                } else {
                    // An existing account skips the rest of first launch: the first-launch and
                    // refresh flags and the stored redirect key are cleared before the main screen
                    // opens.
                    FlipboardManager.INSTANCE.clearFirstLaunch();
                    FlipboardManager.INSTANCE.clearNeedsRefresh();
                    FlipboardManager.INSTANCE.getPreferences().edit().remove("key_playstore_flipit_redirect").apply();
                    Intent mainScreenIntent = LaunchActivity.getLaunchIntent(FirstLaunchCategoryPickerActivity.this);
                    // NEW_TASK with CLEAR_TASK clears any existing task the launch screen belongs
                    // to before starting it.
                    mainScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainScreenIntent);
                }
            } else {
                /* User canceled or wasn't logged in after all. */
                exitingFirstLaunch = false;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    final public String getPageName() {
        return "firstlaunch";
    }
}
