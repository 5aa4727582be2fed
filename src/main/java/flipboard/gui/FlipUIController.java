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
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.service.Account;
import flipboard.service.AdMetrics;
import flipboard.service.FlapRequests;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.toolbox.ViewUtil;
import flipboard.toolbox.events.DefaultSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.AdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * UI controller for flipping an item into a magazine.
 */
public class FlipUIController implements MagazineGridPresenter.OnItemClickListener {
    @BindView(R.id.commentary) FLMentionEditText commentary;
    @BindView(R.id.facebook_share_toggle) FLChameleonToggleButton facebookShareToggle;
    @BindView(R.id.twitter_share_toggle) FLChameleonToggleButton twitterShareToggle;

    @BindView(R.id.magazine_grid_recycler_view) RecyclerView magazineGridRecyclerView;
    @BindView(R.id.create_magazine_fab) FloatingActionButton createMagazineFab;

    final String navFrom;
    final FlipboardActivity activity;
    public final View view; // parent view

    private final Section section;
    private final FeedItem feedItem;

    String sourceUrl;
    boolean localImage;

    FlipListener flipListener;

    @BindColor(R.color.gray) int gray;
    @BindColor(R.color.gray_medium) int grayMedium;

    public interface FlipListener {
        void onFlipDone();
    }

    public FlipUIController(FlipboardActivity activity, Section section, FeedItem feedItem, String navFrom, FlipListener flipListener) {
        // Inflated against the activity content view for layout params only; attachToRoot is
        // false, so the caller adds the returned view itself.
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
        // True only for image items whose source is not an http or https URL; such a source must
        // be turned into a local file path before it can be composed, which flipMagazine does
        // first.
        localImage = feedItem.isImage() && !URLUtil.isNetworkUrl(sourceUrl);

        MagazineGridPresenter magazineGridPresenter =
                new MagazineGridPresenter(magazineGridRecyclerView, false, false, null);
        magazineGridPresenter.updateItems(FlipboardManager.instance.getUser().getOwnedMagazines(), FlipboardManager.instance.getUser().getContributedMagazines(), null);
        magazineGridPresenter.setItemClickListener(this);

        final int white = ContextCompat.getColor(activity, R.color.white);

        // Set the color filter for the fab.
        createMagazineFab.setColorFilter(white, PorterDuff.Mode.SRC_IN);
        createMagazineFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateCustomMagazineActivity.CreateMagazineLauncher.launch(activity, CreateCustomMagazineActivity.MagazineType.Magazine, false, "flip_ui", 2732);
            }
        });

        // Only twitter and facebook accounts show a toggle; every other account type is ignored.
        List<Account> accounts = new ArrayList<Account>(FlipboardManager.instance.getComposableAccounts());
        SectionManager sectionManager = FlipboardManager.instance.getUser();
        List<String> shareServices = null;
        // With no user state, every share toggle starts unchecked.
        if (((flipboard.service.User) sectionManager).userState() != null) {
            shareServices = ((flipboard.service.User) sectionManager).userState().getSelectedShareServices();
        }

        for (Account account : accounts) {
            switch (account.getService()) {
            case "twitter":
                // The config color is given without alpha, so "#FF" makes it fully opaque:
                // "336699" becomes "#FF336699". Color.parseColor throws IllegalArgumentException
                // if the config value is not valid hex.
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


        // The listener is optional, and either a tap or gaining focus notifies it.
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

        // When a SectionRemoved update matches a magazine by remote id, the item is flipped into
        // the first match and the flip is reported done.
        e.f_2.wrap(MessageBus.favoritesUpdates.events()
                .compose(RxLifecycleAndroid.<MessageBus.FavoritesUpdate>bindView(view)))
                .a(e.a.b.a_2.a())
                .a(new DefaultSubscriber<MessageBus.FavoritesUpdate>() {
                    @Override
                    public void onNext(MessageBus.FavoritesUpdate update) {
                        super.onNext(update);
                        if (update instanceof MessageBus.FavoritesUpdate.SectionRemoved) {
                            String remoteId = ((MessageBus.FavoritesUpdate.SectionRemoved) update).getRemoteId();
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

    @Override // MagazineGridPresenter.OnItemClickListener
    public void onItemClicked(MagazineGridPresenter.MagazineGridItem item) {
        // The grid must only deliver MagazineItem entries here; any other item type throws
        // ClassCastException.
        flipMagazine(((MagazineGridPresenter.MagazineItem) item).getMagazine());
    }

    /**
     * May be null; every caller checks it first.
     */
    public CommentaryListener commentaryListener;

    public interface CommentaryListener {
        void onCommentaryTapped();
    }

    /**
     * Two passes for local images. The first resolves the file path, then sets sourceUrl and
     * clears localImage before calling itself again, so the second pass composes instead of asking
     * for permission again.
     */
    final void flipMagazine(final Magazine magazine) {
        if (localImage) {
            // Resolve the local image to a new path first, then retry the flip with it.
            final String sourceUrl = this.sourceUrl;
            e.f_2.wrap(activity.requestPermission("android.permission.READ_EXTERNAL_STORAGE")
                    .c(new FlipUIController$8(this, sourceUrl))
                    .c(new FlipUIController$7(this))
                    .compose(RxLifecycleAndroid.<String>bindView(view)))
                    .a(flipboard.toolbox.events.AndroidObservables.bindActivity(activity))
                    .a(new DefaultSubscriber<String>() {
                        @Override
                        public void onNext(String resizedFilePath) {
                            FlipUIController.this.sourceUrl = resizedFilePath;
                            localImage = false;
                            flipMagazine(magazine);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // localImage stays true, so the next tap retries the whole resolution.
                            ToastUtil.showError(activity, activity.getResources().getString(R.string.flip_error_generic));
                        }
                    });
        } else {
            // A dummy magazine is created on the server first, and FlipUIController$3 handles the
            // result. onFlipDone is posted right after the request in both branches, without
            // waiting for creation or compose to finish.
            if (magazine.isDummyMagazine) {
                final FlipboardManager manager = FlipboardManager.instance;
                FlipUIController$3 callback = new FlipUIController$3(this, manager);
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

    final void flipIntoMagazine(final Magazine magazine) {
        List<MentionLink> mentions = commentary.getMentions();
        String messageText = commentary.getStrippedText();

        final UsageEvent event = AdUtils.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, feedItem, null);
        final String authStrippedRemoteId = magazine.getAuthStrippedRemoteId();
        final List<String> targets = new ArrayList<String>();
        // Shared to twitter or facebook only when there is commentary; a bare flip never goes to
        // them, even with toggles on.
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
        event.set(UsageEvent.CommonEventData.method, messageText.length() == 0 ? UsageEvent.MethodEventData.without_caption : UsageEvent.MethodEventData.with_caption);
        event.set(UsageEvent.CommonEventData.target_id, targets);
        // number_items carries the caption length in characters, and tap_count the number of
        // mentions.
        event.set(UsageEvent.CommonEventData.number_items, messageText.length());
        event.set(UsageEvent.CommonEventData.tap_count, mentions.size());
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);

        AdMetricValues adMetricValues = feedItem.getAdMetricValues();
        if (adMetricValues != null) {
            // report metric for server
            AdMetrics.track(adMetricValues.flip, feedItem.getFlintAd(), true);
        }
        if (magazine.magazineIsDefault) {
            // The title "Read Later" gives "default_Read Later".
            String magazineType = ViewUtil.concat("default_", magazine.title);
            event.set(UsageEvent.CommonEventData.magazine_type, magazineType);
        }

        // section may be null, and then no section identifier is sent.
        final String sectionIdentifier = section != null ? section.tocSection.getRemoteid() : null;
        List<String> recipients = new ArrayList<String>();
        // The magazine target always comes first, then share services, e.g. [target, "twitter",
        // "facebook"].
        recipients.add(magazine.magazineTarget);
        recipients.addAll(targets);
        FlapRequests.getClient2().compose(messageText, magazine.service, sourceUrl, sectionIdentifier, recipients, mentions)
                .subscribeOn(e.h.a_2.b())
                .map(new FlipUIController$2(magazine, event))
                .observeOn(e.a.b.a_2.a())
                .subscribe(new FlipUIController$11(feedItem));

        // Shown as soon as the request is issued, before the server has answered.
        ToastUtil.show(activity, String.format(activity.getString(R.string.flipped_into_format), magazine.title));
    }
}
