/*
 * Hosts a SectionFragment for the section named by the "sid" extra and forwards layout click
 * handlers, search and activity results to it or to helper activities. On first launch it uses a
 * layout with a bottom bar switcher. The switcher moves to a create-account view after the user's
 * first completed flip, and a preference remembers this for later launches. Otherwise it uses a
 * plain fragment container. It can also finish every other SectionActivity when started with an
 * extra asking for it.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.app.flipping.FlipStateNotifier;
import flipboard.gui.section.AvatarLoader;
import flipboard.gui.section.SectionFragment;
import flipboard.gui.section.SectionView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.events.ActionSubscriber;
import flipboard.toolbox.events.AndroidObservables;
import flipboard.util.Consumer;
import flipboard.util.NavigationHelper;
import flipboard.util.SocialHelper;

import java.util.List;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class SectionActivity extends BaseFeedActivity {
    /**
     * Created on a fresh start or by recreateSectionFragment; after a restart it is looked up by
     * the "section" tag.
     */
    public SectionFragment sectionFragment;

    @BindView(R.id.bottom_bar_view_flipper)
    ViewSwitcher bottomBarViewFlipper;

    @BindView(R.id.bottom_bar_create_account_view)
    View bottomBarCreateAccountView;

    @BindView(R.id.swipe_hint_view)
    TextView swipeHintView;

    boolean createAccountClicked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the activity is already finishing or has been redirected, no layout or fragment is
        // set up, and super.onCreate gets null so no saved state is restored.
        if (!isFinishing() && !redirected) {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();

            wasLaunched = true;
            boolean isFirstLaunch = FlipboardManager.isFirstLaunch();

            if (isFirstLaunch) {
                setContentView(R.layout.section_activity_view);

                ButterKnife.bind(this);

                bottomBarCreateAccountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        NavigationHelper.createFirstLaunchIntent(SectionActivity.this);
                        createAccountClicked = true;
                    }
                });
                bottomBarCreateAccountView.setBackground(AvatarLoader.createBackground(ContextCompat.getColor(SectionActivity.this, R.color.blue_dark)));

                if (!AppInfo.instance.isPortraitOrientation()) {
                    swipeHintView.setText(R.string.first_launch_category_picker_keep_flipping_to_continue_tablet);
                }

                // A user who has already swiped goes straight to the create-account view. The
                // check against the current view keeps showNext from flipping the two-view
                // switcher back.
                if (FlipboardManager.getPreferences().getBoolean("has_swiped_in_section", false) && bottomBarViewFlipper.getCurrentView() != bottomBarCreateAccountView) {
                    bottomBarViewFlipper.showNext();
                } else {
                    // Only flip-will-complete and flips-idle events pass, and the stream is tied
                    // to this activity's lifecycle.
                    Observable eventObservable = FlipStateNotifier.getInstance().filter(new Func1() {
                        @Override
                        public final Object call(Object o) {
                            FlipStateNotifier.FlipStateEvent event = (FlipStateNotifier.FlipStateEvent) o;
                            return event.state == FlipStateNotifier.FlipState.FLIP_WILL_COMPLETE || event.state == FlipStateNotifier.FlipState.FLIPS_IDLE;
                        }
                    }).compose(AndroidObservables.bindActivity(this)).subscribeOn(AndroidSchedulers.mainThread());

                    ActionSubscriber actionSubscriber = new ActionSubscriber() {
                        @Override
                        public final void onNext(Object o) {
                            FlipStateNotifier.FlipStateEvent event = (FlipStateNotifier.FlipStateEvent) o;
                            // The first passing event with progress above 0 switches the bar,
                            // records the swipe so later launches skip this wait, and unsubscribes
                            // so it happens once.
                            if (event.progress > 0) {
                                if (bottomBarViewFlipper.getCurrentView() != bottomBarCreateAccountView) {
                                    bottomBarViewFlipper.showNext();
                                    FlipboardManager.getPreferences().edit().putBoolean("has_swiped_in_section", true).apply();
                                    unsubscribe();
                                }
                            }
                        }
                    };
                    eventObservable.subscribe(actionSubscriber);
                }
            } else {
                setContentView(R.layout.fragment_container);
            }

            // On a fresh start the fragment is created and added. After a restart the
            // FragmentManager has already restored it, so it is found by tag instead of adding a
            // second copy.
            if (savedInstanceState == null) {
                String sectionId = intent.getStringExtra("sid");
                String navFromStr = intent.getStringExtra("flipboard_nav_from");
                boolean launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false);
                // The last argument is true for a new launch, a launch with the Samsung extra, or
                // a user who is not logged in.
                sectionFragment = SectionFragment.Factory.create(sectionId, navFromStr, (isNewLaunch || launchedFromSamsung || !isLoggedIn));
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragment_container, sectionFragment, "section")
                        .commit();
            } else {
                sectionFragment = (SectionFragment) getSupportFragmentManager()
                        .findFragmentByTag("section");
            }
        } else {
            super.onCreate(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (createAccountClicked) {
            createAccountClicked = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getIntent().getExtras().getBoolean("should_finish_other_section_activites")) {
            // After 300 ms every other open SectionActivity is finished. The extra is then removed
            // so a later onStart does not repeat this.
            FlipboardManager.instance.postDelayed2(300L, new Runnable() {
                @Override
                public final void run() {
                    forEachActivity(SectionActivity.class, new Consumer() {
                        @Override
                        public final void accept(Object o) {
                            SectionActivity sectionActivity = (SectionActivity) o;
                            if (sectionActivity != SectionActivity.this) {
                                sectionActivity.finish();
                            }
                        }
                    });
                    getIntent().removeExtra("should_finish_other_section_activites");
                }
            });
        }
    }

    @Override
    protected final void recreateSectionFragment() {
        // replace removes the old fragment; the new one is created with "recreate" as its origin
        // and false as its last argument.
        sectionFragment = SectionFragment.Factory.create(getSectionRemoteId(), "recreate", false);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, sectionFragment, "section")
                .commit();
    }

    /**
     * Override getSectionRemoteId() to fetch it directly from the SectionView.
     */
    @Override
    protected final String getSectionRemoteId() {
        Section s = null;
        if (sectionFragment != null) {
            s = sectionFragment.sectionView.section;
        }
        // Falls back to the base class's id when there is no fragment or its view has no section
        // yet.
        return s != null ? s.tocSection.getRemoteid() : super.getSectionRemoteId();
    }

    /**
     * Forward pagebox clicks to the section view.
     */
    public void onPageboxClick(View view) {
        // Clicks are ignored while the manager reports an active touch, and null views are
        // skipped.
        if (!FlipboardManager.instance.isTouchActive()) {
            if (view != null) {
                sectionFragment.sectionView.onPageboxClick(view);
            }
        }
    }

    /**
     * Open {@link flipboard.activities.ComposeActivity} when compose is clicked.
     */
    public void onComposeClicked(View view) {
        Intent intent = new Intent(SectionActivity.this, ComposeActivity.class);
        if (section != null) {
            // Without a section, ComposeActivity starts with no section id extra.
            intent.putExtra("extra_section_id", section.tocSection.getRemoteid());
        }
        SectionActivity.this.startActivity(intent);
    }

    /**
     * Open {@link flipboard.activities.AudioPlayerActivity} when audio is clicked.
     */
    public void onAudioControlClicked(View view) {
        startActivity(new Intent(SectionActivity.this, AudioPlayerActivity.class));
    }

    @Override
    public final void onItemLoaded(FeedItem item) {
        super.onItemLoaded(item);

        SectionView currentSectionView = sectionFragment.sectionView;
    }

    public void onSectionButton(View view) {
        SocialHelper.openDetailSection((FeedItem) view.getTag(), this, "item-album");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (sectionFragment != null) {
            // Keeps only the low 16 bits. Requests started from a fragment carry the fragment's
            // index in the upper bits under the support library, so 0x10005 becomes 5.
            sectionFragment.handleResult(requestCode & 0xffff, resultCode, data);
        }
    }

    @Override
    public boolean onSearchRequested() {
        boolean searchRequestHandle;
        // Tablets open the tablet search screen and report the request as handled; phones use the
        // default search handling.
        if (AppInfo.instance.isTablet2()) {
            Intent intent = new Intent(this, SearchTabletActivity.class);
            startActivity(intent);
            searchRequestHandle = true;
        } else {
            searchRequestHandle = super.onSearchRequested();
        }
        return searchRequestHandle;
    }

    public void onShareClicked(View view) {
        // Only views tagged with a FeedItem share anything; other taps do nothing.
        if (view.getTag() != null && view.getTag() instanceof FeedItem) {
            SocialHelper.shareItem(this, (FeedItem) view.getTag(), section, "layout");
        }
    }

    @Override
    public final String getPageName() {
        return "section";
    }

    @Override
    public final List<FeedItem> getCurrentFeedItems() {
        if (sectionFragment != null) {
            return sectionFragment.getCurrentFeedItems();
        }
        // Null when no fragment has been created.
        return null;
    }

    @Override
    protected void onDestroy() {
        // The section's metric values are cleared before the base class tears the activity down.
        section.metricValues = null;
        super.onDestroy();
    }

}
