/*
 * Refreshes a set of sections for offline reading while showing a percentage dialog. startSync
 * checks the network, shows the dialog, watches connection changes and calls fetchSections. That
 * method registers a per-section listener through SectionUpdater.refreshSections and then starts
 * contentSyncer.sync(). Each section's end message advances the progress, fetches activity for its
 * items and walks its section links and image URLs. Completion, failure and cancellation all pass
 * through release, and the finished flag lets only the first of them take effect.
 */
package flipboard.service;

import android.content.DialogInterface;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.ToastUtil;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.LoadingDialog;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.toolbox.DataObservable;
import flipboard.util.Log2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import rx.Observable;

/**
 * Syncs sections for offline reading.
 */
public final class OfflineFetchTask {
    static final Log2 LOG = Log2.create("sync");

    final FlipboardActivity activity;
    final LoadingDialog progressDialog;
    final SectionManager contentSyncer;
    final List<Section> sections;
    /**
     * fetchedSections counts activity fetches not yet answered; pendingSections starts at the
     * number of sections and is decremented once per section end message, while processedSections
     * counts them for the progress. onSyncCompleted is reached only from the fetch callback, and
     * only when both read zero.
     */
    int totalSections, processedSections, fetchedSections, pendingSections;
    boolean finished;
    boolean wasNetworkAvailable;
    DataObservable<NetworkManager, Boolean, Boolean> syncListener;

    public OfflineFetchTask(FlipboardActivity activity, List<Section> sections) {
        this.activity = activity;
        this.contentSyncer = FlipboardManager.instance.getUser();
        // A copy, so removing transient sections below leaves the caller's list unchanged.
        this.sections = new ArrayList<>(sections);
        if (this.sections.size() > 0) {
            Iterator<Section> iter = this.sections.iterator();
            while (iter.hasNext()) {
                Section section = iter.next();
                if (section.isTransient) {
                    iter.remove();
                }
            }
        }

        this.progressDialog = new LoadingDialog(activity, activity.getString(R.string.sync_fetching));
        this.progressDialog.setPercent(0);
        // Cancelling the progress dialog ends the task quietly: onSyncCancelled releases resources
        // but shows no result dialog.
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onSyncCancelled();
            }
        });

        // Records whether the device was on Wi-Fi when the task was built; the connection observer
        // reads it.
        this.wasNetworkAvailable = NetworkManager.instance.isOnWifi();
    }

    public void startSync() {
        // Without a network only a toast is shown; the dialog, the observer and the fetch are
        // never set up.
        if (!NetworkManager.isNetworkAvailable()) {
            ToastUtil.showError(activity, activity.getString(R.string.toc_no_internet));
            return;
        }

        this.progressDialog.show();
        this.syncListener = new DataObservable<NetworkManager, Boolean, Boolean>() {
            @Override
            public void onChanged(NetworkManager networkManager, Boolean isConnected, Boolean isRestricted) {
                // The sync fails when the connection drops, or when the task began on Wi-Fi and a
                // change reports isRestricted as false.
                if (!isConnected) {
                    onSyncFailed();
                } else if (wasNetworkAvailable && !isRestricted) {
                    onSyncFailed();
                }
            }
        };
        NetworkManager.instance.addConnectionObserver(this.syncListener);
        this.fetchSections();
    }

    final void updateProgress() {
        FlipboardManager.instance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Integer percentage of ended sections, e.g. 3 of 8 gives 300 / 8 = 37. The
                // division is skipped when totalSections is 0.
                int percent = processedSections * 100;
                if (totalSections > 0) {
                    percent /= totalSections;
                }
                progressDialog.setPercent(percent);
            }
        });
    }

    private synchronized void fetchSections() {
        DataObservable<Section, Section.SectionMessageType, Object> sectionListener = new DataObservable<Section, Section.SectionMessageType, Object>() {
            @Override
            public void onChanged(final Section section, Section.SectionMessageType type, Object arg) {
                // Only end messages count; earlier messages for a section are ignored and the
                // listener stays registered.
                if (!type.isEndMessage()) {
                    return;
                }

                // Unregistering on the first end message makes each section count once toward
                // pendingSections and processedSections.
                section.removeObserver(this);

                LOG.debug("updated %s, %s, %s", section.numericId, section.tocSection.getRemoteid(), section.getDisplayTitle());
                --pendingSections;
                processedSections++;
                updateProgress();
                // One timestamp is used for every item, so all of them are judged against the same
                // moment.
                final long now = System.currentTimeMillis();
                List<String> activityIdLIst = new ArrayList<>();
                for (FeedItem item : section.items) {
                    if (item.shouldFetchActivity(now)) {
                        activityIdLIst.add(item.getItemActivityId());
                    }
                }
                // Incremented before the request starts, so the callback's decrement cannot reach
                // zero early. Example with two sections: after both end, pendingSections is 0, and
                // whichever fetch callback brings fetchedSections to 0 last triggers completion,
                // in whatever order they arrive.
                fetchedSections++;
                FlipboardManager.instance.fetchActivities(activityIdLIst, data -> {
                    fetchedSections--;
                    if (fetchedSections == 0 && pendingSections == 0) {
                        onSyncCompleted(0);
                    }
                });
                // Emits each item's section-link remote ids, filling in links first for items that
                // are not magazine or section links, then each item's small image URL (its images
                // list, else its single image), skipping null images and URLs. The subscriber
                // ignores every value.
                Observable.from(section.items)
                        .flatMap(item -> {
                            if (!item.isMagazineOrSectionLink()) {
                                item.populateSectionLinksIfNull();
                            }
                            if (item.itemSections == null) {
                                return Observable.from(new ArrayList<FeedSectionLink>());
                            }
                            return Observable.from(item.itemSections);
                        })
                        .flatMap(link -> {
                            return Observable.just(link.remoteid);
                        })
                        .concatWith(Observable.from(section.items)
                                .flatMap(item -> {
                                    ArrayList<Image> images = new ArrayList<>();
                                    if (item.hasImages()) {
                                        if (item.images != null) {
                                            images.addAll(item.images);
                                        } else if (item.getImage() != null) {
                                            images.add(item.getImage());
                                        }
                                    }
                                    return Observable.from(images);
                                })
                                .flatMap(image -> {
                                    if (image == null || image.smallURL == null) {
                                        return Observable.from(new ArrayList<String>());
                                    }
                                    return Observable.just(image.smallURL);
                                }))
                        .filter(s -> Boolean.TRUE)
                        .subscribe(done -> {
                        });
            }
        };

        // Every section must end (and its activity be fetched) before the sync is complete.
        totalSections = pendingSections = sections.size();
        // The listener is registered through refreshSections before contentSyncer.sync() starts.
        // Nothing is fetched when the network or the sections don't allow it: the sync failed.
        if (!SectionUpdater.refreshSections(sections, true, -1, null, null, sectionListener)) {
            onSyncFailed();
            return;
        }
        this.contentSyncer.sync();
    }

    /**
     * The finished check makes the first of completed, failed or cancelled win; later calls do
     * nothing. bytesRead is only logged, and the fetch callback passes 0.
     */
    final synchronized void onSyncCompleted(long bytesRead) {
        if (!finished) {
            LOG.info("sync completed, %,d bytes", bytesRead);
            release();

            FlipboardManager.instance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isRunning) {
                        AlertDialogFragment dialog = new AlertDialogFragment();
                        dialog.setTitle(R.string.sync_complete);
                        dialog.setPositiveButton(R.string.ok_button);
                        dialog.show(activity.getSupportFragmentManager(), "success");
                    }
                }
            });
        }
    }

    /**
     * Reached when refreshSections refuses the sections or when the connection observer reports a
     * change.
     */
    final synchronized void onSyncFailed() {
        if (!finished) {
            LOG.info("sync failed");
            release();

            FlipboardManager.instance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isRunning) {
                        AlertDialogFragment dialog = new AlertDialogFragment();
                        dialog.setTitle(R.string.sync_failed);
                        dialog.setMessage(R.string.please_try_again_later);
                        dialog.setPositiveButton(R.string.ok_button);
                        dialog.show(activity.getSupportFragmentManager(), "success");
                    }
                }
            });
        }
    }

    final synchronized void onSyncCancelled() {
        if (!finished) {
            LOG.info("sync cancelled");
            release();
        }
    }

    /**
     * Dismisses the progress dialog and stops watching the network, once. It is called only from
     * synchronized methods, so it runs under the same lock as the checks of finished.
     */
    private synchronized void release() {
        if (!finished) {
            finished = true;
            activity.dismissDialog(progressDialog);
            NetworkManager.instance.removeConnectionObserver(this.syncListener);
        }
    }
}
