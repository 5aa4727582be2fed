/*
 * Explore screen that shows a list built from the content guide, a search box that opens a search
 * activity, and a one-time hint anchored to the carousel. onCreateView subscribes to the guide
 * file's readiness and parses its locally cached bytes. It turns the "exploreSpotlight" group into
 * a carousel card at the top, and each "new" or "simplifiedui" group into a header row followed by
 * grouped brick rows. Becoming visible logs usage, starts carousel auto-scroll and may schedule
 * the hint; onHiddenChanged removes the pending hint and stops scrolling. openSearch hides the
 * search box until onActivityResult sees request code 1.
 */
package flipboard.gui.discovery;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.BaseFragment;
import flipboard.activities.ContentGuideActivity;
import flipboard.app.R;
import flipboard.gui.DiscoveryAdapter;
import flipboard.gui.FLTextView;
import flipboard.gui.HintPopup;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.json.JsonParser;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigContentGuide;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.GuideSwitch;
import flipboard.service.ConfigSectionConverter;
import flipboard.service.FlipboardManager;
import flipboard.service.HintStore;
import flipboard.service.WatchedFile;
import flipboard.toolbox.ColorUtil;
import flipboard.toolbox.events.ActionSubscriber;
import flipboard.toolbox.events.AndroidObservables;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log2;

import java.util.ArrayList;
import java.util.List;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class DiscoveryFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    DiscoveryAdapter adapter;

    @BindView(R.id.search_box)
    FLTextView searchBox;

    @BindView(R.id.search_list)
    ListView searchList;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_discovery, null);
        ButterKnife.bind(this, v);

        // Returning true consumes every touch that reaches the root view, so touches do not fall
        // through to views behind this fragment.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The adapter must exist before the subscription below, because onNext writes rows
        // straight into it.
        adapter = new DiscoveryAdapter(getHostActivity());
        searchList.setAdapter(adapter);
        searchList.setOnItemClickListener(this);

        WatchedFile contentGuide = FlipboardManager.instance.getService("contentGuide.json");

        // Builds adapter rows from the locally cached content guide. Guides that are missing or
        // have no sections never reach the subscriber below.
        // Subscribed here on the main thread, before reload() below: readiness is posted once and
        // not replayed, so a fresh guide that is ready at once still reaches the rows.
        Observable selected = contentGuide.readySubject.asObservable().compose(AndroidObservables.bindFragment(this))
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<WatchedFile, ConfigContentGuide>() {
                    @Override
                    public ConfigContentGuide call(WatchedFile watchedFile) {
                        // When nothing is cached locally, this yields null, and the filter below
                        // drops the emission.
                        byte[] cached = watchedFile.readLocalBytes();
                        try {
                            // A parse failure is logged and turned into null. If it were thrown
                            // instead, RxJava would route it to onError and end the subscription
                            // for good.
                            return cached != null ? JsonParser.fromJson(cached, ConfigContentGuide.class) : null;
                        } catch (RuntimeException e) {
                            Log2.Logger.log("Content guide could not be parsed: " + e);
                            return null;
                        }
                    }
                })
                .filter(new Func1<ConfigContentGuide, Boolean>() {
                    @Override
                    public Boolean call(ConfigContentGuide configContentGuide) {
                        // A null guide and a guide with null sections both stop here. An empty
                        // sections list passes and produces an empty row list.
                        return configContentGuide != null && configContentGuide.sections != null;
                    }
                })
                .map(new Func1<ConfigContentGuide, List<Object>>() {
                    @Override
                    public List<Object> call(ConfigContentGuide guide) {
                        try {
                            List<ConfigFolder> folders = guide.sections;
                            // The edition is selected as a side effect on every emission, before
                            // any rows are built.
                            FlipboardManager.instance.selectEdition(guide.editions);

                            List<ConfigFolder> guides = new ArrayList<>();
                            List<ConfigFolder> orderedFolders = new ArrayList<>();
                            // Folders are sorted in guide order. For example, groups [new,
                            // exploreSpotlight, other] put [new, exploreSpotlight] into guides,
                            // and only guides produce rows.
                            for (int i = 0, size = folders.size(); i < size; i++) {
                                ConfigFolder folder = folders.get(i);
                                if (folder.isGroup("exploreSpotlight")) {
                                    guides.add(folder);
                                } else if (folder.isGroup("new")) {
                                    guides.add(folder);
                                } else if (folder.isGroup("simplifiedui")) {
                                    guides.add(folder);
                                } else {
                                    orderedFolders.add(folder);
                                }
                            }

                            List<Object> selected = new ArrayList<Object>();
                            for (ConfigFolder folder : guides) {
                                String groupId = folder.groupid;
                                if (groupId.equals("exploreSpotlight")) {
                                    CarouselCard exploreSpotlightCarousel = new CarouselCard();
                                    exploreSpotlightCarousel.sections =  folder.sections;
                                    // The carousel is inserted at index 0, so it comes first
                                    // whatever its place in the guide. For [new,
                                    // exploreSpotlight], the rows become [carousel, header(new),
                                    // bricks of new].
                                    selected.add(0, exploreSpotlightCarousel);
                                } else {
                                    GuideSwitch guideSwitch = new GuideSwitch();
                                    // Each non-spotlight group gets a header row carrying a fresh
                                    // GuideSwitch, followed by its sections grouped into bricks.
                                    selected.add(new ContentDrawerListItemHeaderWithGuideSwitcher(folder.title, guideSwitch));
                                    for (ConfigSection s : folder.sections) {
                                        // Subheads are cleared in place on the parsed sections
                                        // before grouping, so the brick rows show no subhead.
                                        s.subhead = null;
                                    }
                                    selected.addAll(ConfigSectionConverter.groupBricks(folder.sections));
                                }
                            }
                            return selected;
                        } catch (RuntimeException e) {
                            Log2.Logger.log("Content guide rows could not be built: " + e);
                            return null;
                        }
                    }
                });
        selected.subscribe(new ActionSubscriber<List<Object>>() {
            @Override public void onNext(List<Object> result) {
                // A null from a failed build is skipped, and the adapter keeps the rows it already
                // has.
                if (result == null) {
                    return;
                }
                adapter.setItems(result);
                adapter.notifyDataSetChanged();

            }

            // Reaching onError ends the subscription, so later readiness signals no longer update
            // the list until the view is created again.
            @Override public void onError(Throwable e) {
                Log2.Logger.log("Content guide updates stopped: " + e);
            }
        });
        contentGuide.reload();

        Drawable searchIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.tabbar_search, null);
        searchIcon.setColorFilter(ColorUtil.getColorFilter(getContext(), R.color.nav_gray));
        // setCompoundDrawables draws using the drawable's own bounds, so the bounds must be set
        // first or the icon is not shown.
        searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
        searchBox.setCompoundDrawables(searchIcon, null, null, null);
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openSearch(null);
            }
        });

        // A "search_text" extra on the launching intent opens search at once with that text. It is
        // checked on every view creation, so recreating the view opens search again.
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("search_text")) {
            openSearch(intent.getStringExtra("search_text"));
        }
        return v;
    }

    @Override
    public final void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible) {
            // An enter/search usage event is submitted each time the page becomes visible.
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search).submit();
        }
        // The carousel view exists only after the adapter has built a carousel row. Until then,
        // auto-scroll is not started.
        if (visible && adapter.carouselView != null) {
            adapter.carouselView.startAutoScroll(2000L);
        }

        // The flag defaults to true, so the first visibility change, whether shown or hidden,
        // writes false, and later calls leave it alone.
        if (FlipboardManager.instance.getPreferences()
                .getBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", true)) {
            FlipboardManager.instance.getPreferences().edit()
                    .putBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", false)
                    .apply();
        }

        if (!HintStore.getInstance().hasShown("explore_spotlight")) {
            // The runnable checks hasShown again when it runs. That way a hint scheduled by an
            // earlier visibility change cannot show a second popup after one has already been
            // marked.
            hintRunnable = new Runnable() {
                @Override
                public void run() {
                    // The page may have been left, or the carousel not yet built, during the
                    // delay. In either case nothing is marked shown, so a later visibility change
                    // can retry.
                    if (DiscoveryFragment.this.pageVisible) {
                        HintStore hintStore = HintStore.getInstance();
                        View anchor = adapter.carouselView;
                        if (anchor != null && !hintStore.hasShown("explore_spotlight")) {
                            Context context = anchor.getContext();
                            TextView hintView = (TextView) LayoutInflater.from(context)
                                    .inflate(R.layout.hint_content_simple, null);
                            hintView.setText(R.string.explore_spotlight_hint);
                            new HintPopup(context, anchor, hintView, HintPopup.Orientation.VERTICAL,
                                    ContextCompat.getColor(context, R.color.brand_red_90), null)
                                    .show();
                            // The hint is marked only after the popup has been shown.
                            hintStore.markShown("explore_spotlight");
                        }
                    }
                }
            };
            FlipboardManager.instance.postDelayed3(hintRunnable, 500L);
        }
    }

    /**
     * Holds the most recently posted hint runnable, so onHiddenChanged can take it off the
     * main-thread queue.
     */
    Runnable hintRunnable;
    @Override
    public final void onHiddenChanged(boolean hidden) {
        // The steps below run on both hide and show: the pending hint is removed and auto-scroll
        // stops either way. Scrolling is restarted only by onVisibilityChanged.
        super.onHiddenChanged(hidden);
        if (hintRunnable != null) {
            FlipboardManager.instance.removeFromMainThread(hintRunnable);
        }
        if (adapter.carouselView != null) {
            adapter.carouselView.stopAutoScroll();
        }
    }

    public final void openSearch(String searchText) {
        Intent intent;
        // The preference defaults to false, so SearchActivity is used unless the new search has
        // been switched on.
        if (FlipboardManager.instance.getPreferences().getBoolean("pref_key_show_new_search", false)) {
            intent = new Intent(getHostActivity(), SearchPhoneActivity.class);
        } else {
            intent = new Intent(getHostActivity(), SearchActivity.class);
        }
        // A null or empty searchText adds no extra, and the activity opens with no query.
        if (searchText != null && !searchText.isEmpty()) {
            intent.putExtra("search_text", searchText);
        }
        // Request code 1 is what onActivityResult matches to bring the search box back.
        startActivityForResult(intent, 1);
        // Passing 0, 0 turns off the activity transition animation.
        getHostActivity().overridePendingTransition(0, 0);
        searchBox.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onDestroy() {
        Log2.Logger.log("DiscoveryFragment being destroyed");
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The box is restored for any result code, including a cancelled search.
        if (requestCode == 1) {
            searchBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Object selected = adapterView.getItemAtPosition(position);
        // Only ConfigFolder rows open a content guide, by remoteid. Other row types are ignored
        // here.
        if (selected instanceof ConfigFolder) {
            ConfigFolder folder = (ConfigFolder) selected;
            ContentGuideActivity.startContentGuide(getActivity(), folder.remoteid);
        }
    }
}
