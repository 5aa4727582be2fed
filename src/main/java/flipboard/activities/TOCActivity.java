/*
 * Runs the main table-of-contents screen built on a TOCView pager. On create it seeds default
 * sections when the user has at most one, sends first-launch users to the first-launch flow, and
 * otherwise builds the pager, starts a sync and registers the network observer. onResume and
 * onPause are paired: resume adds a sync-failure observer and starts a sync check, and pause
 * removes the observer and closes the sidebar. Incoming intents are handled both on create and in
 * onNewIntent.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.ToastUtil;
import flipboard.gui.toc.TOCPage;
import flipboard.gui.toc.TOCView;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigFirstLaunch;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.toolbox.DataObservable;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.FirstLaunch;
import flipboard.util.Log2;
import flipboard.util.NavigationHelper;
import flipboard.widget.FlipboardWidgetManager;

public class TOCActivity extends FlipboardActivity {
    /**
     * Cleared after the first onResume; both resume paths call syncSections.
     */
    private boolean firstResume = true;
    /**
     * Non-null only between an onResume that registered it and the next onPause.
     */
    private DataObservable<SectionManager, SectionManager.AccountEvent, Object> syncObserver;
    public TOCView pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        showingContent = false;
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            SectionManager mgr = FlipboardManager.instance.getUser();
            // Zero or one section counts as empty. Defaults are added only when the user did not
            // remove everything on purpose, and only when a first-launch config exists.
            if (mgr.sections == null || mgr.sections.size() <= 1) {
                if (SectionManager.hasUserRemovedAll()) {
                    FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "TOC_user_removed_all");
                    Log2.logger.log("User removed all TOC tiles");
                } else {
                    FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "TOC_no_sections");
                    Log2.logger.log("Have to load default TOC, because it's empty.");
                    ConfigFirstLaunch config = FlipboardManager.getFirstLaunchConfig();
                    if (config != null) {
                        mgr.addFirstLaunchSections(config, 0, "sstream_default");
                    }
                }
            }
            Intent intent = getIntent();
            // First-launch users are forwarded with this intent's extras, and this activity
            // finishes without building the pager.
            if (FlipboardManager.isFirstLaunch()) {
                Intent launchIntent = NavigationHelper.createFirstLaunchIntent(this);
                launchIntent.addFlags(131072);
                launchIntent.putExtras(getIntent());
                startActivity(launchIntent);
                finish();
            } else {
                handleIntent(intent);
                // The starting page comes from the launching intent and defaults to 0.
                int index = intent.getIntExtra("extra_start_page_index", 0);
                int size = mgr.sections.size();
                this.pager = new TOCView(this);
                setMainView(this.pager);
                this.pager.setCurrentViewIndex(index);
                setContentView(this.pager);
                TOCView.log.info("Starting TOC activity: N sections = %d", Integer.valueOf(size));
                // A sync starts only when there is something to sync and no sync is already
                // running.
                if (mgr.hasAnySection() && !mgr.isSyncing()) {
                    mgr.sync((DataObservable<SectionManager, SectionManager.AccountEvent, Object>) null);
                }
                FlipboardWidgetManager.getInstance().updateWidgets();
                // Only one network observer may exist per activity
                if (networkObserver != null) {
                    throw new IllegalStateException("Network observer already created for: " + getClass());
                }
                networkObserver = new FlipboardActivity.NetworkObserver(this);
                FlipboardManager.instance.registerReceiver(getNetworkObserver());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Opens the content guide when a selection path is given, and records a widget tap when the
     * launch came from the widget.
     */
    private void handleIntent(Intent intent) {
        if (intent.getStringExtra("selection_path") != null) {
            ContentGuideActivity.startContentGuide(this, intent.getStringExtra("selection_path"));
        }
        String launchFrom = intent.getStringExtra("launch_from");
        if (launchFrom != null && launchFrom.equals("widget")) {
            FlipboardWidgetManager.trackWidgetTap(intent, null, null, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SectionManager mgr = flipboardManager.getUser();
        // The observer is skipped when a sync is already running; onPause removes it only if it
        // was added.
        if (!mgr.isSyncing()) {
            this.syncObserver = new DataObservable() {
                @Override
                public final void onChanged(Object ignore1, Object event, Object ignore2) {
                    SectionManager.AccountEvent evt = (SectionManager.AccountEvent) event;
                    TOCActivity activity = TOCActivity.this;
                    // Only SYNC_FAILED gets a reaction, a toast; every other event is ignored.
                    switch (evt) {
                        case SYNC_FAILED:
                            ToastUtil.show(activity, activity.getResources().getString(R.string.never_synced_message));
                            break;
                    }
                }
            };
            mgr.addObserver(this.syncObserver);
        }
        flipboardManager.getUser().sectionsChanged.clear();
        // On the IO thread, active sections have all their items cleared, and inactive ones are
        // reset.
        FlipboardManager.instance.runOnIoThread(new Runnable() {
            @Override
            public final void run() {
                for (Section section : TOCActivity.this.flipboardManager.getUser().sections) {
                    if (section.active) {
                        section.clearAll();
                    } else {
                        section.reset();
                    }
                }
            }
        });
        FlipboardManager.instance.showUpdateOrRatingPrompt((Activity) this);
        // Device checks are scheduled with a 1500 ms delay.
        FirstLaunch.scheduleDeviceChecks(this, (long) 1500);
        if (!this.firstResume) {
            syncSections();
        } else {
            syncSections();
            this.firstResume = false;
        }
        boolean isNetworkAvailable = NetworkManager.isNetworkAvailable();
        // Every page gets the current connectivity, read once for this resume.
        for (TOCPage tocPage : this.pager.getPages()) {
            tocPage.setConnected(isNetworkAvailable);
        }
    }

    private void syncSections() {
        // Does nothing unless the network is unrestricted.
        if (NetworkManager.isUnrestrictedNetwork()) {
            final SectionManager mgr = flipboardManager.getUser();
            final long now = System.currentTimeMillis();
            if (mgr.needsSync(now)) {
                mgr.checkSync(new FlapApi.Callback() {
                    @Override
                    public final void onSuccess(Object obj) {
                        SectionManager sectionManager = mgr;
                        long j = now;
                        // The full manager refresh runs only when on-demand-mobile-only is off and
                        // at least 600000 ms (ten minutes) have passed since lastSyncTime.
                        // Example: 700000 ms since the last sync gives a manager refresh, while
                        // 300000 ms only refreshes the pager.
                        boolean syncTooFrequently = (NetworkManager.isOnDemandMobileOnly() || j - sectionManager.lastSyncTime < 600000) ? false : true;
                        if (syncTooFrequently) {
                            sectionManager.refresh(false);
                        } else if (TOCActivity.this.pager != null) {
                            TOCActivity.this.pager.refresh(false);
                        }
                    }

                    @Override
                    public final void onError(String message) {
                    }
                });
            } else if (this.pager != null) {
                this.pager.refresh(false);
            }
        }
    }

    @Override
    protected void onPause() {
        // Closes an open sidebar so it is not left open when the screen returns.
        if (this.pager != null && this.pager.isSidebarOpen()) {
            this.pager.closeSidebar();
        }
        if (this.syncObserver != null) {
            flipboardManager.getUser().removeObserver(this.syncObserver);
            this.syncObserver = null;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the visible page so onRestoreInstanceState can return to it after recreation.
        outState.putInt("flip_position", this.pager.getCurrentViewIndex());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        if (outState.containsKey("flip_position")) {
            this.pager.setCurrentViewIndex(outState.getInt("flip_position"));
        }
        super.onRestoreInstanceState(outState);
    }

    public final void refresh() {
        SectionManager mgr = flipboardManager.getUser();
        // Without a network this shows a toast instead of refreshing; the sidebar is closed either
        // way.
        if (NetworkManager.isNetworkAvailable()) {
            mgr.refresh(true);
        } else {
            ToastUtil.show(this, getResources().getString(R.string.network_not_available));
        }
        if (this.pager.isSidebarOpen()) {
            this.pager.closeSidebar();
        }
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, SearchTabletActivity.class));
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sidebar and only leaves the screen when the sidebar is already
        // closed.
        if (this.pager.isSidebarOpen()) {
            this.pager.closeSidebar();
        } else {
            super.onBackPressed();
        }
    }

    public void onPageClicked(View ignore) {
        if (this.pager.isSidebarOpen()) {
            this.pager.closeSidebar();
        }
    }

    @Override
    protected final void onRefresh() {
        syncSections();
    }

    public void openContentDrawer(View ignore) {
        ContentDrawerTabletActivity.start(this, null, "simple_content_guide");
    }

    public void onAccountClicked(View ignore) {
        // Opens the content drawer on the favorites category, tagged as coming from the avatar.
        ContentDrawerTabletActivity.start(this, "content_drawer_category_favorites", "avatar");
    }

    @Override
    public final String getPageName() {
        return "toc";
    }
}
