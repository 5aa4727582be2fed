/*
 * Runs a new user's first launch. startFirstLaunch checks the network, shows a progress message
 * and sets the fresh_user preference. It then builds the ordered list of first-run sections on a
 * background thread and adds them through the SectionManager. subscribeFirstSections refreshes the
 * main section plus up to three of the user's sections, and FirstLaunchListener watches those
 * refreshes. When the first refreshed section ends with items, the listener posts
 * FirstLaunchFinisher to the main thread. When every refresh has ended without content, it posts a
 * failure dialog instead. The static fields carry state between the starter, the listener and the
 * finisher.
 */
package flipboard.util;

import android.content.DialogInterface;
import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.dialog.AlertDialogBuilder;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.service.SectionUpdater;
import flipboard.toolbox.DataObservable;
import flipboard.toolbox.usage.UsageEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Methods for handling first launch tasks, including adding the user's first sections,
 * logging the launch, etc.
 */
public final class FirstLaunchHelper {

    /**
     * When true, FirstLaunchFinisher skips the activation event and the first-run cleanup. Every
     * finisher run sets it back to false.
     */
    public static boolean launchHandled;

    /**
     * Target to use when sending the activated usage event.
     */
    public static String activationTarget;

    /**
     * Reset to false at the start of each first launch and set to true when the activation event
     * is sent, so one run submits that event at most once.
     */
    static boolean firstRunFinished;

    /**
     * Adds the user's first sections in the background, refreshes the first of them
     * and then takes the user to their flipboard.
     */
    public static void startFirstLaunch(final FlipboardActivity activity) {
        // Offline, only an error dialog is shown: no sections are added and fresh_user is not
        // written.
        if (!NetworkManager.instance.isNetworkAvailable()) {
            AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            alertDialogFragment.setTitleRes(R.string.first_launch_failed_title);
            alertDialogFragment.message = activity.getString(R.string.fl_account_login_failed_offline_message);
            alertDialogFragment.setPositiveButtonRes(R.string.ok_button);
            alertDialogFragment.show(activity.getSupportFragmentManager(), "error");
            return;
        }

        // The progress indicator is shown on the calling thread before the background work is
        // queued.
        activity.progressIndicator().withMessage(R.string.building_your_flipboard).show();
        Runnable startSections = new Runnable() {
            @Override
            public void run() {
                ConfigFirstLaunch config = FlipboardManager.getFirstLaunchConfig();
                Set<FirstRunSection> runSections = FlipboardManager.getFirstRunSections();
                SectionManager sectionManager = FlipboardManager.instance.getUser();
                // Reset here so that a later first launch can send the activation event again.
                FirstLaunchHelper.firstRunFinished = false;

                // Sections already chosen for the first run come first, and the config defaults
                // are merged in after them.
                List<FirstRunSection> sectionsToSubscribe = new ArrayList<>(runSections);
                // Config-service entries are inserted from position 2 onward, each one right after
                // the previous, so they follow the first two chosen sections. For example, with
                // one chosen section, 2 <= 1 fails and the entry is appended instead; the next
                // index is then 3.
                int serviceSectionIndex = 2;

                // Tablets, and configs without a topic-picker list, use DefaultSections. Otherwise
                // TopicPickerDefaultSections replaces them.
                List<FirstRunSection> configSections =
                        AppInfo.instance.isTablet2() || config.TopicPickerDefaultSections == null ?  config.DefaultSections : config.TopicPickerDefaultSections;
                for (FirstRunSection firstRunSection : configSections) {
                    if (FlipboardManager.hasConfigService(firstRunSection.remoteid)) {
                        if (serviceSectionIndex <= sectionsToSubscribe.size()) {
                            sectionsToSubscribe.add(serviceSectionIndex, firstRunSection);
                        } else {
                            sectionsToSubscribe.add(sectionsToSubscribe.size(), firstRunSection);
                        }
                        serviceSectionIndex++;
                    } else {
                        // Entries that are not config services always go to the end, after any
                        // inserted service entries.
                        sectionsToSubscribe.add(firstRunSection);
                    }
                }

                List<Section> sections = new ArrayList<>();
                for (FirstRunSection firstRunSection : sectionsToSubscribe) {
                    // Config services are not added as sections
                    if (!FlipboardManager.hasConfigService(firstRunSection.remoteid)) {
                        sections.add(new Section(firstRunSection, firstRunSection.title));
                    }
                }

                int currentSectionIndex = 0;
                for (Section section : sections) {
                    // The third argument is true only for the last section in the list. For
                    // example, with three sections it is true only on index 2.
                    sectionManager.addSection(section, true, currentSectionIndex == sections.size() - 1, "firstlaunch", null);
                    currentSectionIndex++;
                }

                // The manager's whole section list is passed, not only the sections built here.
                FirstLaunchHelper.subscribeFirstSections(activity, sectionManager.sections);
            }
        };
        // fresh_user is written before the background task is queued, so it is set even while the
        // sections are still being added.
        FlipboardManager.instance.getPreferences().edit().putBoolean("fresh_user", true).apply();
        FlipboardManager.runInBackground(startSections);
    }

    /**
     * Marks every given section as active and saves the list. It then refreshes the main section
     * together with the first sections of the list, reporting to a single FirstLaunchListener.
     */
    static void subscribeFirstSections(FlipboardActivity activity, List<Section> sections) {
        SectionManager sectionManager = FlipboardManager.instance.getUser();
        for (Section section : sections) {
            section.wasActive = true;
        }

        FirstLaunchListener l = new FirstLaunchListener(activity);

        /* Refresh the first few sections */
        int limit = Math.min(2, sections.size() - 1);
        // The capacity of 3 is only a hint: the list can hold four entries, the main section plus
        // three.
        List<Section> sectionsToRefresh = new ArrayList<>(3);
        sectionsToRefresh.add(sectionManager.mainSection);
        // limit = min(2, size - 1), so i runs from 0 to limit. With five sections it takes indexes
        // 0, 1 and 2; with one section only index 0; with none, limit is -1 and only the main
        // section is refreshed.
        for (int i = 0; i <= limit; i++) {
            sectionsToRefresh.add(sections.get(i));
        }
        // The sections are saved before the refresh starts.
        sectionManager.saveSections();
        // The same listener is passed for every refreshed section, so its counters cover all of
        // them.
        SectionUpdater.refreshSections(sectionsToRefresh, true, -1, sections, null, l);
    }

    /**
     * Observes the first-launch refreshes and decides, once, between finishing and showing a
     * failure. finished guards that single decision.
     */
    static final class FirstLaunchListener implements DataObservable {
        /**
         * Holds only the first exception reported; later ones are ignored.
         */
        Exception error;
        FlipboardActivity activity;
        public boolean finished;
        /**
         * Becomes true once any refreshed section ends with items. After that, later refresh
         * endings change nothing.
         */
        boolean hasContent;
        /**
         * Start reports minus end reports. When it reaches 0 or below, no refresh that reported a
         * start is still running.
         */
        int refreshing;

        FirstLaunchListener(FlipboardActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onChanged(Object obj, Object status, Object data) {
            // obj is taken as a Section and status as a SectionMessageType. Status values other
            // than EXCEPTION and IN_PROGRESS fall through the switch and are ignored.
            Section section = (Section) obj;
            switch ((Section.SectionMessageType) status) {
                case EXCEPTION: {
                    if (error == null) {
                        this.error = (Exception) data;
                    }
                    break;
                }
                case IN_PROGRESS: {
                    // Counts the sections still refreshing, so a failure waits for the last one.
                    if ((Boolean) data) {
                        refreshing++;
                    }
                    // A false value means this section's refresh ended. The listener detaches from
                    // that section so it gets no further reports from it.
                    if (!(Boolean) data) {
                        refreshing--;
                        section.removeObserver(this);
                        if (!hasContent) {
                            hasContent = section.hasItems();
                            if (!finished) {
                                // Any error recorded so far clears activationTarget, even if
                                // content then arrives, so the activation event may be sent with a
                                // null target.
                                if (error != null) {
                                    activationTarget = null;
                                }
                                if (hasContent) {
                                    finished = true;
                                    // The success path: the first section to end with items
                                    // triggers the finisher on the main thread.
                                    FlipboardManager.runOnMainThread(new FirstLaunchFinisher(this));
                                } else if (refreshing <= 0 && !(error instanceof FlapApi.ServiceDownException)) {
                                    // Failure is reported only after the last refresh ends without
                                    // content, and only when the error is not a
                                    // ServiceDownException. With that exception, neither the
                                    // finisher nor the dialog is posted from this path.
                                    finished = true;
                                    FlipboardManager.runOnMainThread(new FirstLaunchFailureDialog(this));
                                    activationTarget = null;
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Runs on the main thread. It shows a "try again later" alert with an OK button that only
         * dismisses it and a help button.
         */
        final class FirstLaunchFailureDialog implements Runnable {
            final FirstLaunchListener listener;

            FirstLaunchFailureDialog(FirstLaunchListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                AlertDialogBuilder.Builder d = new AlertDialogBuilder.Builder(listener.activity)
                        .setTitle(R.string.first_launch_failed_title)
                        .setMessage(R.string.please_try_again_later)
                        .setPositiveButton(R.string.ok_button, null);
                d.setNegativeButton(R.string.help_button, new HelpClickListener(this));
                listener.activity.showAlert(d);
            }

            /**
             * Opens the help center for the listener's activity when the help button is tapped.
             */
            final class HelpClickListener implements DialogInterface.OnClickListener {
                final FirstLaunchFailureDialog dialog;

                HelpClickListener(FirstLaunchFailureDialog dialog) {
                    this.dialog = dialog;
                }

                public void onClick(DialogInterface di, int witch) {
                    HelpshiftHelper.showHelpCenter(dialog.listener.activity);
                }
            }
        }

        /**
         * Runs on the main thread after content arrives. It restarts the app at its launch screen
         * and then sends the activation usage event once.
         */
        final class FirstLaunchFinisher implements Runnable {
            final FirstLaunchListener listener;

            FirstLaunchFinisher(FirstLaunchListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                // The first-launch state is cleared before the launch intent is built.
                FlipboardManager.instance.clearFirstLaunch();
                Intent intent = LaunchActivity.getLaunchIntent(listener.activity);
                // On tablets the launch screen opens at page index 1.
                if (AppInfo.instance.isTablet2()) {
                    intent.putExtra("extra_start_page_index", 1);
                }
                // NEW_TASK together with CLEAR_TASK replaces the whole task with the launch
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                listener.activity.finish();
                listener.activity.startActivity(intent);

                // The event is skipped when the launch was already handled, or when this run has
                // already finished once.
                if (!launchHandled && !firstRunFinished) {
                    firstRunFinished = true;
                    UsageEvent event = UsageEvent.create(UsageEvent.EventAction.activated,
                            UsageEvent.EventCategory.firstlaunch);
                    event.set(UsageEvent.CommonEventData.target_id, FirstLaunchHelper.activationTarget);
                    event.submit();
                    // activationTarget is cleared after use, so a later event does not reuse this
                    // target.
                    activationTarget = null;

                    // These calls clear the refresh flag, the first-run section set and the
                    // store-redirect preference.
                    FlipboardManager.instance.clearNeedsRefresh();
                    FlipboardManager.getFirstRunSections().clear();
                    FlipboardManager.instance.getPreferences().edit().remove("key_playstore_flipit_redirect").apply();
                }
                launchHandled = false;
            }
        }
    }
}
