/*
 * Builds the panel for adding a feed item, with an optional caption and mentions, into one of the
 * user's magazines, and then performs that flip. The constructor inflates and binds the layout,
 * fills the magazine grid, shows a share toggle for each linked twitter or facebook account, and
 * listens for newly added sections. A grid tap reaches flipMagazine. For an image on local storage
 * it first asks for read permission, copies and downscales the file, and then calls itself again
 * with the new path. A placeholder magazine is first created on the server through
 * CreateMagazineCallback. flipIntoMagazine builds the usage event and sends the compose request,
 * whose result ComposeResultHandler and FlipResultLogger handle.
 */
package flipboard.gui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.create_magazine.CreateCustomMagazineActivity;
import flipboard.gui.section.magazine.MagazineGridPresenter;
import flipboard.io.MessageBus;
import flipboard.json.JsonParser;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.service.Account;
import flipboard.service.AdMetrics;
import flipboard.service.FlapApi;
import flipboard.service.FlapRequests;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.service.SectionUpdater;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.ViewUtil;
import flipboard.toolbox.events.DefaultSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.AdUtils;
import flipboard.util.FlipboardUtils;
import flipboard.util.Log2;
import flipboard.util.ShareHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * UI controller for flipping an item into a magazine.
 */
public class FlipUIController implements MagazineGridPresenter.OnItemClickListener {
    /**
     * Caption field with mention support. Its stripped text and mentions become the compose
     * message, and any text in it is what lets the share toggles add their services as targets.
     */
    @BindView(R.id.commentary) FLMentionEditText commentary;
    /**
     * Both toggles are made visible only for a matching composable account, and flipIntoMagazine
     * reads their checked state.
     */
    @BindView(R.id.facebook_share_toggle) FLChameleonToggleButton facebookShareToggle;
    @BindView(R.id.twitter_share_toggle) FLChameleonToggleButton twitterShareToggle;

    @BindView(R.id.magazine_grid_recycler_view) RecyclerView magazineGridRecyclerView;
    @BindView(R.id.create_magazine_fab) FloatingActionButton createMagazineFab;

    /**
     * Recorded as nav_from in the flip usage event and passed to trackMagazineEvent when a
     * placeholder magazine is created.
     */
    final String navFrom;
    final FlipboardActivity activity;
    /**
     * Inflated with attachToRoot false, so the caller must add it to the hierarchy; every Rx
     * subscription here is bound to this view's lifecycle.
     */
    public final View view; // parent view

    private final Section section;
    private final FeedItem feedItem;

    /**
     * URL sent in the compose request. Once a local image has been prepared, it is replaced by the
     * downscaled file's path.
     */
    String sourceUrl;
    /**
     * True when the item is an image whose source is not a network URL according to
     * URLUtil.isNetworkUrl, such as a file path. Such an image must be copied and scaled before it
     * can be flipped.
     */
    boolean localImage;

    /**
     * Told onFlipDone once a flip has been started, and after the item goes into a newly added
     * magazine.
     */
    FlipListener flipListener;

    @BindColor(R.color.gray) int gray;
    @BindColor(R.color.gray_medium) int grayMedium;

    public interface FlipListener {
        void onFlipDone();
    }

    public FlipUIController(FlipboardActivity activity, Section section, FeedItem feedItem, String navFrom, FlipListener flipListener) {
        // The root content view is passed only to supply layout params. The @BindView and
        // @BindColor fields become usable only after ButterKnife.bind.
        view = LayoutInflater.from(activity).inflate(R.layout.flip_ui, activity.getRootContentView(), false);
        ButterKnife.bind(this, view);

        this.activity = activity;
        this.section = section;
        this.feedItem = feedItem;
        this.navFrom = navFrom;

        commentary.setupMentions(activity, "flipboard", null);
        commentary.setText(null);

        this.flipListener = flipListener;
        sourceUrl = feedItem.getSourceURL();
        localImage = feedItem.isImage() && !URLUtil.isNetworkUrl(sourceUrl);

        // This controller is the grid's click listener, so a tap on a magazine reaches
        // onItemClicked and then flipMagazine.
        MagazineGridPresenter magazineGridPresenter =
                new MagazineGridPresenter(magazineGridRecyclerView, false, false, null);
        magazineGridPresenter.updateItems(FlipboardManager.instance.getUser().getOwnedMagazines(), FlipboardManager.instance.getUser().getContributedMagazines(), null);
        magazineGridPresenter.setItemClickListener(this);

        final int white = ContextCompat.getColor(activity, R.color.white);

        // Set the color filter for the fab.
        createMagazineFab.setColorFilter(white, PorterDuff.Mode.SRC_IN);
        // Opens magazine creation. If the new magazine is later reported as a SectionAdded
        // favorites update, the subscription at the end of the constructor flips the item into it.
        createMagazineFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateCustomMagazineActivity.CreateMagazineLauncher.launch(activity, CreateCustomMagazineActivity.MagazineType.Magazine, false, "flip_ui", 2732);
            }
        });

        // Copying into a new list makes the loop below iterate over a snapshot of the accounts.
        List<Account> accounts = new ArrayList<Account>(FlipboardManager.instance.getComposableAccounts());
        SectionManager sectionManager = FlipboardManager.instance.getUser();
        List<String> shareServices = null;
        // When userState is null, shareServices stays null and each toggle that is shown starts
        // unchecked.
        if (((flipboard.service.User) sectionManager).userState() != null) {
            shareServices = ((flipboard.service.User) sectionManager).userState().getSelectedShareServices();
        }

        // Only twitter and facebook accounts show a toggle; every other service is skipped. The
        // checked color is the service's tile color with an opaque alpha prefix, so a tile color
        // of 336699 parses as #FF336699.
        for (Account account : accounts) {
            switch (account.getService()) {
            case "twitter":
                int twitterColor = Color.parseColor("#FF"+FlipboardManager.getConfigService(
                        "twitter").tocServiceTileColor);
                twitterShareToggle.setColors(grayMedium, twitterColor, gray, twitterColor);
                twitterShareToggle.setChecked(shareServices != null && shareServices.contains("twitter"));
                twitterShareToggle.setVisibility(View.VISIBLE);
                break;
            case "facebook":
                int facebookColor = Color.parseColor("#FF"+FlipboardManager.getConfigService(
                        "facebook").tocServiceTileColor);
                facebookShareToggle.setColors(grayMedium, facebookColor, gray, facebookColor);
                facebookShareToggle.setChecked(shareServices != null && shareServices.contains("facebook"));
                facebookShareToggle.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        }


        // A click and a gain of focus both notify commentaryListener. It is read when the event
        // fires, so it may be set after construction.
        commentary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (commentaryListener != null) {
                    commentaryListener.onCommentaryTapped();
                }
            }
        });

        commentary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (commentaryListener != null && hasFocus) {
                    commentaryListener.onCommentaryTapped();
                }
            }
        });

        // When a SectionAdded update matches a magazine by remote id, the item is flipped into
        // the first match and the flip is reported done.
        MessageBus.favoritesUpdates.events()
                .compose(RxLifecycleAndroid.<MessageBus.FavoritesUpdate>bindView(view))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultSubscriber<MessageBus.FavoritesUpdate>() {
                    @Override
                    public void onNext(MessageBus.FavoritesUpdate update) {
                        super.onNext(update);
                        if (update instanceof MessageBus.FavoritesUpdate.SectionAdded) {
                            String remoteId = ((MessageBus.FavoritesUpdate.SectionAdded) update).getRemoteId();
                            // The first magazine whose remoteid equals the added section's id gets
                            // the item, and the loop then stops, so onFlipDone fires at most once
                            // per update.
                            for (Magazine magazine : FlipboardManager.instance.getUser().getMagazines()) {
                                if (magazine.remoteid.equals(remoteId)) {
                                    flipIntoMagazine(magazine);
                                    flipListener.onFlipDone();
                                    break;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * The clicked item is cast to MagazineItem, so this listener expects the grid to hold magazine
     * items only.
     */
    @Override // MagazineGridPresenter.OnItemClickListener
    public void onItemClicked(MagazineGridPresenter.MagazineGridItem item) {
        flipMagazine(((MagazineGridPresenter.MagazineItem) item).getMagazine());
    }

    /**
     * Optional; while it is null, caption taps and focus changes are ignored.
     */
    public CommentaryListener commentaryListener;

    public interface CommentaryListener {
        void onCommentaryTapped();
    }

    /**
     * For a local image this runs twice. The first pass prepares the file, and its subscriber
     * calls back in with localImage cleared.
     */
    final void flipMagazine(final Magazine magazine) {
        if (localImage) {
            // Resolve the local image to a new path first, then retry the flip with it.
            final String sourceUrl = this.sourceUrl;
            // The chain runs from the permission result to the shareable copy's path to the
            // downscaled path. A refused permission, a missing copy or a scaling IOException each
            // end in onError and a generic error toast.
            activity.requestPermission("android.permission.READ_EXTERNAL_STORAGE")
                    .flatMap(new ShareableCopyOnPermission(this, sourceUrl))
                    .flatMap(new DownscaleImage(this))
                    .compose(RxLifecycleAndroid.<String>bindView(view))
                    .compose(flipboard.toolbox.events.AndroidObservables.bindActivity(activity))
                    .subscribe(new DefaultSubscriber<String>() {
                        @Override
                        public void onNext(String resizedFilePath) {
                            // Storing the new path and clearing localImage before recursing sends
                            // the second call into the else branch, where the scaled file is
                            // flipped.
                            FlipUIController.this.sourceUrl = resizedFilePath;
                            localImage = false;
                            flipMagazine(magazine);
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastUtil.showError(activity, activity.getResources().getString(R.string.flip_error_generic));
                        }
                    });
        } else {
            // A dummy magazine is created on the server first, and CreateMagazineCallback handles the
            // result. onFlipDone is posted right after the request in both branches, without
            // waiting for creation or compose to finish.
            if (magazine.isDummyMagazine) {
                final FlipboardManager manager = FlipboardManager.instance;
                CreateMagazineCallback callback = new CreateMagazineCallback(this, manager);
                // The placeholder's link, if present, is sent as the remote id of the magazine to
                // create.
                String remoteid = magazine.link != null ? magazine.link.toString() : null;
                manager.asService().new CreateMagazineRequest(manager.getUser()).start(magazine.title, magazine.magazineVisibility, remoteid, callback);
            } else {
                flipIntoMagazine(magazine);
            }
            FlipboardManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    flipListener.onFlipDone();
                }
            });
        }
    }

    /**
     * Reads the caption and toggle views; each shown caller reaches it on the main thread.
     */
    final void flipIntoMagazine(final Magazine magazine) {
        List<MentionLink> mentions = commentary.getMentions();
        String messageText = commentary.getStrippedText();

        final UsageEvent event = AdUtils.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, feedItem, null);
        final String authStrippedRemoteId = magazine.getAuthStrippedRemoteId();
        final List<String> targets = new ArrayList<String>();
        // Share targets are added only when the caption has text, so an empty caption never
        // cross-posts even with a toggle checked. For example, a caption with only twitter checked
        // gives targets [twitter].
        if (commentary.length() > 0) {
            if (twitterShareToggle.isChecked()) {
                targets.add("twitter");
            }
            if (facebookShareToggle.isChecked()) {
                targets.add("facebook");
            }
        }
        event.set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag);
        event.set(UsageEvent.CommonEventData.magazine_name, magazine.title);
        event.set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory == null ? "" : magazine.magazineCategory);
        event.set(UsageEvent.CommonEventData.magazine_id, authStrippedRemoteId);
        // A caption of 12 stripped characters with 2 mentions records method with_caption,
        // number_items 12 and tap_count 2.
        event.set(UsageEvent.CommonEventData.method, messageText.length() == 0 ? UsageEvent.MethodEventData.without_caption : UsageEvent.MethodEventData.with_caption);
        event.set(UsageEvent.CommonEventData.target_id, targets);
        event.set(UsageEvent.CommonEventData.number_items, messageText.length());
        event.set(UsageEvent.CommonEventData.tap_count, mentions.size());
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);

        // Only items that carry ad metric values report a flip metric.
        AdMetricValues adMetricValues = feedItem.getAdMetricValues();
        if (adMetricValues != null) {
            // report metric for server
            AdMetrics.track(adMetricValues.flip, feedItem.getFlintAd(), true);
        }
        // Default magazines get a magazine_type built from "default_" and the magazine title.
        if (magazine.magazineIsDefault) {
            String magazineType = ViewUtil.concat("default_", magazine.title);
            event.set(UsageEvent.CommonEventData.magazine_type, magazineType);
        }

        // Without a section, no section identifier is sent.
        final String sectionIdentifier = section != null ? section.tocSection.getRemoteid() : null;
        // The magazine's own target comes first, followed by any share services, for example
        // [magazineTarget, twitter, facebook].
        List<String> recipients = new ArrayList<String>();
        recipients.add(magazine.magazineTarget);
        recipients.addAll(targets);
        // The request runs on an io thread, and ComposeResultHandler processes the result there.
        // FlipResultLogger receives the outcome on the main thread, and the usage event is
        // submitted only on success.
        FlapRequests.getClient2().compose(messageText, magazine.service, sourceUrl, sectionIdentifier, recipients, mentions)
                .subscribeOn(Schedulers.io())
                .map(new ComposeResultHandler(magazine, event))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FlipResultLogger(feedItem));

        // The toast appears as soon as the request is sent, before the server answers.
        ToastUtil.show(activity, String.format(activity.getString(R.string.flipped_into_format), magazine.title));
    }

    /**
     * Handles the compose result: refreshes the target magazine and submits the usage event.
     */
    static final class ComposeResultHandler implements Func1 {
        final Magazine magazine;
        final UsageEvent event;

        ComposeResultHandler(Magazine magazine, UsageEvent event) {
            this.magazine = magazine;
            this.event = event;
        }

        @Override
        public final Object call(Object obj) {
            FlapObjectResult result = (FlapObjectResult) obj;
            if (!result.success) {
                throw new RuntimeException("Flap returned false");
            }
            Section magazineSection = FlipboardManager.instance.getUser().findSectionById(magazine.remoteid);
            if (magazineSection != null) {
                SectionUpdater.refreshSection(magazineSection, false);
            }
            FlipboardManager.instance.getUser().applyUpdate(null);
            FlipboardManager.instance.getUser().recordFlip();
            event.submit();
            return (String) result.result;
        }
    }

    /**
     * Callback for creating a magazine from a placeholder before flipping into it.
     */
    static final class CreateMagazineCallback implements FlapApi.Callback {
        final FlipUIController controller;
        final FlipboardManager manager;

        CreateMagazineCallback(FlipUIController controller, FlipboardManager manager) {
            this.controller = controller;
            this.manager = manager;
        }

        @Override
        public final void onSuccess(Object result) {
            // The response's "magazine" map is turned back into JSON and parsed as a Magazine. If
            // the map is missing or parsing yields null, the callback ends with no flip and no
            // toast.
            Map<String, Object> magazineJson = MathUtil.getMap((Map) result, "magazine");
            if (magazineJson != null) {
                Magazine magazine = JsonParser.fromJson(JsonParser.toJson(magazineJson), Magazine.class);
                if (magazine != null) {
                    FlipboardUtils.trackMagazineEvent(magazine, controller.navFrom);
                    // The magazine is added to the user before the flip is posted to the main
                    // thread, where flipIntoMagazine reads the views.
                    manager.getUser().addMagazine(magazine);
                    FlipboardManager.runOnMainThread(new FlipIntoCreatedMagazine(this, magazine));
                }
            }
        }

        @Override
        public final void onError(String errorMessage) {
            // Posted so that the error toast is shown from the main thread.
            FlipboardManager.runOnMainThread(new ShowCreateMagazineError(this));
        }
    }

    /**
     * On the main thread, once the placeholder magazine exists on the server: flips the item into it.
     */
    static final class FlipIntoCreatedMagazine implements Runnable {
        final CreateMagazineCallback callback;
        final Magazine magazine;

        FlipIntoCreatedMagazine(CreateMagazineCallback callback, Magazine magazine) {
            this.callback = callback;
            this.magazine = magazine;
        }

        @Override
        public final void run() {
            callback.controller.flipIntoMagazine(magazine);
        }
    }

    /**
     * On the main thread, when the placeholder magazine could not be made: tells the user the flip failed.
     */
    static final class ShowCreateMagazineError implements Runnable {
        final CreateMagazineCallback callback;

        ShowCreateMagazineError(CreateMagazineCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void run() {
            ToastUtil.showError(callback.controller.activity, callback.controller.activity.getString(R.string.flip_error_generic));
        }
    }

    /**
     * Scales the copy of the local image down to the size a flip uploads, giving the path of the
     * scaled file.
     */
    static final class DownscaleImage implements Func1<String, Observable<String>> {
        /** The most pixels an uploaded image keeps (2 megapixels). */
        private static final int MAX_IMAGE_PIXELS = 1024 * 1024 * 2;
        final FlipUIController controller;

        DownscaleImage(FlipUIController controller) {
            this.controller = controller;
        }

        @Override
        public final Observable<String> call(String imagePath) {
            try {
                // The result is capped at MAX_IMAGE_PIXELS. An IOException becomes an error item,
                // which ends in the generic error toast in flipMagazine.
                return Observable.just(FlipboardUtils.downscaleImage(controller.activity, imagePath, MAX_IMAGE_PIXELS));
            } catch (IOException e) {
                return Observable.error((Throwable) e);
            }
        }
    }

    /**
     * Once the storage permission is answered: the path of a shareable copy of the local image
     * (ShareableCopyOnSubscribe), or an error when the permission was refused.
     */
    static final class ShareableCopyOnPermission implements Func1<Boolean, Observable<String>> {
        final FlipUIController controller;
        final String sourceUrl;

        ShareableCopyOnPermission(FlipUIController controller, String sourceUrl) {
            this.controller = controller;
            this.sourceUrl = sourceUrl;
        }

        @Override
        public final Observable<String> call(Boolean granted) {
            // A refusal becomes a SecurityException error, which flipMagazine's subscriber turns
            // into the generic error toast.
            if (!granted) {
                return Observable.error((Throwable) new SecurityException("storage permission refused"));
            }
            // When permission is granted, no copy is made until the returned Observable is
            // subscribed.
            return Observable.create(new ShareableCopyOnSubscribe(this));
        }
    }

    /**
     * Emits the path of the shareable copy of the local image on the main thread.
     */
    static final class ShareableCopyOnSubscribe implements Observable.OnSubscribe {
        final ShareableCopyOnPermission copier;

        ShareableCopyOnSubscribe(ShareableCopyOnPermission copier) {
            this.copier = copier;
        }

        @Override
        public final void call(Object obj) {
            Subscriber localImageSubscriber = (Subscriber) obj;
            // The copy is made on the calling thread. onStart runs before the path is posted to the
            // main thread through DeliverShareableCopy.
            String sharePhotoPath = ShareHelper.createShareableImage(copier.controller.activity, copier.sourceUrl);
            localImageSubscriber.onStart();
            // The path, which may be null, is passed on to DeliverShareableCopy.
            FlipboardManager.runOnMainThread(new DeliverShareableCopy(this, localImageSubscriber, sharePhotoPath));
        }
    }

    /**
     * On the main thread: hands the path of the shareable copy to the subscriber, or an error when no
     * copy could be made.
     */
    static final class DeliverShareableCopy implements Runnable {
        final ShareableCopyOnSubscribe onSubscribe;
        final Subscriber subscriber;
        final String sharePhotoPath;

        DeliverShareableCopy(ShareableCopyOnSubscribe onSubscribe, Subscriber subscriber, String sharePhotoPath) {
            this.onSubscribe = onSubscribe;
            this.subscriber = subscriber;
            this.sharePhotoPath = sharePhotoPath;
        }

        @Override
        public final void run() {
            // A null path means no copy was made. It becomes an IOException naming the source URL
            // rather than a null item.
            if (sharePhotoPath == null) {
                subscriber.onError(new IOException("no copy of " + onSubscribe.copier.sourceUrl));
                return;
            }
            // A successful copy emits exactly one path and then completes.
            subscriber.onNext(sharePhotoPath);
            subscriber.onCompleted();
        }
    }

    /**
     * Hears how the flip of the item ended: the server's answer, or why it failed.
     */
    static final class FlipResultLogger extends DefaultSubscriber<Object> {
        final FeedItem feedItem;

        FlipResultLogger(FeedItem feedItem) {
            this.feedItem = feedItem;
        }

        @Override
        public final void onNext(Object result) {
            // Logs the value that ComposeResultHandler passed on after a successful flip.
            Log2.main.info("item %s flipped: %s", feedItem.getId(), result);
        }

        @Override
        public final void onError(Throwable e) {
            // Failures, including the "Flap returned false" error, are only logged as warnings;
            // the user has already seen the success toast.
            Log2.main.warning("flip of item %s failed: %s", feedItem.getId(), e);
        }
    }
}
