/*
 * Shows notification subtabs in a view pager with a sliding tab strip for signed-in users, or a
 * login and create-account prompt for anonymous users. onCreateView wraps the content in a
 * FrameLayout that the fragment keeps, so AccountCreatedListener can swap in freshly built content
 * on the main thread once a Flipboard account is created. onResume can jump to a subtab named by
 * an extra on the activity's intent. The fragment also drives a bottom sheet controller, created
 * lazily by getBottomSheetController. onCreate, onAttach, onGetLayoutInflater, onActivityCreated,
 * onStart, onSaveInstanceState, onDetach and onDestroyView read and write its fields in the
 * fragment's lifecycle order.
 */
package flipboard.gui.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.a_2;
import com.flipboard.bottomsheet.commons.b_2;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.BaseFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.DataObservable;

/**
 * Displays notifications category subtabs. Rebuilds its content when a
 * Flipboard account gets created.
 */
public class NotificationSubTabsFragment extends BaseFragment implements b_2 {

    /**
     * Registered in onCreate(Bundle) and removed in onDestroy(), so account events are only handled between those
     * calls.
     */
    private AccountCreatedListener accountListener = new AccountCreatedListener();

    /**
     * Stores showHeader in the arguments bundle under extra_show_header; createContentView reads
     * it back when it builds the tab layout for a signed-in user.
     */
    public static NotificationSubTabsFragment newInstance(boolean showHeader) {
        NotificationSubTabsFragment notificationsTabsFragment = new NotificationSubTabsFragment();
        Bundle args = new Bundle();
        args.putBoolean("extra_show_header", showHeader);
        notificationsTabsFragment.setArguments(args);
        return notificationsTabsFragment;
    }

    @BindView(R.id.pager)
    ViewPager pager;
    @BindView(R.id.sliding_tab_layout)
    SlidingTabLayout slidingTabLayout;
    @BindView(R.id.title_view)
    View titleView;

    /**
     * Stays null for anonymous users, which is why onResume, setUserVisibleHint and
     * setMenuVisibility check it before use.
     */
    private NotificationsPagerAdapter adapter;

    /**
     * The fragment's root view. Its children are replaced when an account is created, while the
     * root itself is never swapped.
     */
    FrameLayout container;

    // === BottomSheetController ===
    private a_2 bottomSheetController;
    // ===

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The content goes inside a wrapper rather than being returned directly, so the listener
        // can rebuild it without replacing the fragment's root view.
        this.container = new FrameLayout(getActivity());
        this.container.addView(createContentView(inflater, this.container));
        return this.container;
    }

    /**
     * Runs on first creation and again from AccountCreatedListener. Anonymous users get the
     * prompt, whose clicks are bound to AccountLoginViewClickHandler. Everyone else gets the pager
     * layout, bound to this fragment's fields.
     */
    final View createContentView(LayoutInflater inflater, ViewGroup container) {
        // handle anonymous user by setting description text as notifications
        User user = FlipboardManager.instance.getUser();

        final View view;
        if (user.isAnonymous()) {
            view = inflater.inflate(R.layout.profile_anonymous_user, container, false);
            ((FLTextView) view.findViewById(R.id.account_description)).setText(AppInfo.getApplication().getString(R.string.notifications_empty_state_message));
            // Binds the separate handler object rather than this fragment, so the @BindView fields
            // and adapter stay unset for anonymous users.
            ButterKnife.bind(new AccountLoginViewClickHandler(), view);
        } else {
            view = inflater.inflate(R.layout.notifications_sub_tabs, container, false);
            // Must run before pager, titleView and slidingTabLayout are used below, because
            // binding is what assigns them.
            ButterKnife.bind(this, view);
            adapter = new NotificationsPagerAdapter(getChildFragmentManager());
            pager.setAdapter(adapter);

            final boolean showHeader = getArguments().getBoolean("extra_show_header");
            if (!showHeader) {
                titleView.setVisibility(View.GONE);
            }

            slidingTabLayout.setViewPager(1, pager, adapter);
            FlipboardActivity activity = getFlipboardActivity();
            // The red indicator color is only applied while a FlipboardActivity is available.
            if (activity != null) {
                slidingTabLayout.setSelectedIndicatorColors(android.support.v4.content.ContextCompat.getColor(activity, R.color.brand_red));
            }
        }
        return view;
    }

    /**
     * Click targets for the anonymous layout. Both open AccountLoginActivity with the source
     * notification_list: login passes true and create account passes false.
     */
    class AccountLoginViewClickHandler {
        @OnClick(R.id.login_button)
        public void onClickLogin() {
            AccountLoginActivity.start(NotificationSubTabsFragment.this.getActivity(), true, "notification_list");
        }

        @OnClick(R.id.create_account_button)
        public void onClickCreateAccount() {
            AccountLoginActivity.start(NotificationSubTabsFragment.this.getActivity(), false, "notification_list");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Intent intent = getActivity().getIntent();
        // The default -1 means the intent carries no subtab; otherwise the tab id is turned into a
        // pager position through adapter.tabIds.indexOfValue.
        int convoTabId = intent.getIntExtra("extra_notification_subtab", -1);
        if (convoTabId != -1 && adapter != null) {
            pager.setCurrentItem(adapter.tabIds.indexOfValue(convoTabId), false);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlipboardManager.instance.addAccountObserver(accountListener);
        a_2 controller = getBottomSheetController();
        // The flag starts as whether controller.i has id 0. Saved state can override it, and the
        // two ints default to -1 because onSaveInstanceState leaves -1 values out.
        controller.f = controller.i.getId() == 0;
        if (savedInstanceState != null) {
            controller.f = savedInstanceState.getBoolean("bottomsheet:savedBottomSheet", controller.f);
            controller.g = savedInstanceState.getInt("bottomsheet:backStackId", -1);
            controller.a = savedInstanceState.getInt("bottomsheet:bottomSheetLayoutId", -1);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        FlipboardManager.instance.removeAccountObserver(accountListener);
    }

    @Override
    public final void setUserVisibleHint(boolean active) {
        super.setUserVisibleHint(active);
        // Passes the hint on to the page the adapter reports as current, but only once that page
        // is added; with no adapter nothing is forwarded.
        BaseFragment fragment = adapter != null ? adapter.currentFragment : null;
        if (fragment != null && fragment.isAdded()) {
            fragment.setUserVisibleHint(active);
        }
    }

    @Override
    public final void setMenuVisibility(boolean visible) {
        // Here the child page is told before super. In setUserVisibleHint(boolean) super runs first.
        BaseFragment fragment = adapter != null ? adapter.currentFragment : null;
        if (fragment != null && fragment.isAdded()) {
            fragment.setMenuVisibility(visible);
        }
        super.setMenuVisibility(visible);
    }

    /**
     * Reacts only to FLIPBOARD_ACCOUNT_CREATED and ignores other account events. The rebuild is
     * posted to the main thread because it replaces views.
     */
    final class AccountCreatedListener implements DataObservable {

        @Override
        public void onChanged(Object object, Object dataItem, Object data) {
            FlipboardManager.AccountEvent event = (FlipboardManager.AccountEvent) dataItem;
            if (event == FlipboardManager.AccountEvent.FLIPBOARD_ACCOUNT_CREATED) {
                FlipboardManager.runOnMainThread(new Runnable() {
                    public void run() {
                        // rebuild the content now that the user has an account
                        container.removeAllViewsInLayout();
                        container.addView(createContentView(LayoutInflater.from(getActivity()), container));
                    }
                });
            }
        }
    }

    // === BottomSheetController ===
    public void a(FragmentManager fragmentManager) {
        // Sets c to false, d to true and a to the bottom_sheet_layout_id resource, then adds
        // controller.i under a fixed tag; commit schedules the transaction rather than running it
        // at once.
        a_2 controller = getBottomSheetController();
        controller.c = false;
        controller.d = true;
        controller.a = R.id.bottom_sheet_layout_id;
        fragmentManager.beginTransaction().add(controller.i, "2131886088").commit();
    }

    @Override
    public com.flipboard.bottomsheet.c_2 a() {
        // Returns an object whose callback ignores every argument it receives.
        return new com.flipboard.bottomsheet.a_2() {
            @Override
            public void a(float progress, float translation,
                               BottomSheetLayout bottomSheet, View container) {
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        a_2 controller = getBottomSheetController();
        // onAttach clears c unless d is set; onDetach sets c only when d and c are both false.
        if (!controller.d) {
            controller.c = false;
        }
    }

    @Override
    public void onDetach() {
        a_2 controller = getBottomSheetController();
        if (!controller.d && !controller.c) {
            controller.c = true;
        }
        super.onDetach();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        a_2 controller = getBottomSheetController();
        // The default inflater is kept unless f is set.
        LayoutInflater localInflater = super.onGetLayoutInflater(savedInstanceState);
        if (controller.f) {
            // The lookup runs only while b is unset, and onDestroyView clears b again. With a
            // parent fragment only the parent's view is searched for id a, otherwise the activity;
            // either can leave b null.
            if (controller.b == null) {
                // look up the bottom sheet layout in the parent fragment or the activity
                BottomSheetLayout layout = null;
                android.support.v4.app.Fragment parentFragment = controller.i.getParentFragment();
                if (parentFragment != null) {
                    View parentView = parentFragment.getView();
                    if (parentView != null) {
                        layout = (BottomSheetLayout) parentView.findViewById(controller.a);
                    }
                } else {
                    Activity activity = controller.i.getActivity();
                    if (activity != null) {
                        layout = (BottomSheetLayout) activity.findViewById(controller.a);
                    }
                }
                controller.b = layout;
            }
            controller.b = controller.b;
            if (controller.b != null) {
                // Inflates with the found layout's context, falling back to controller.i's context
                // when no layout was found.
                localInflater = LayoutInflater.from(controller.b.getContext());
            } else {
                localInflater = LayoutInflater.from(controller.i.getContext());
            }
        }
        return localInflater;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        a_2 controller = getBottomSheetController();
        // When f is set, a fragment view that already has a parent throws IllegalStateException; a
        // fragment without a view returns early.
        if (controller.f) {
            View fragmentView = controller.i.getView();
            if (fragmentView == null) {
                return;
            }
            if (fragmentView.getParent() != null) {
                throw new IllegalStateException(
                        "BottomSheetFragment can not be attached to a container view");
            }
        }
    }

    private a_2 getBottomSheetController() {
        if (bottomSheetController == null) {
            bottomSheetController = new a_2(this);
        }
        return bottomSheetController;
    }

    @Override
    public void onStart() {
        super.onStart();
        a_2 controller = getBottomSheetController();
        // Nothing is attached unless onGetLayoutInflater(Bundle) found a layout.
        if (controller.b == null) {
            return;
        }
        // e is cleared before the view from controller.i and the value from controller.h.a() are
        // handed to b, and then the controller itself is passed in.
        controller.e = false;
        controller.b.a(controller.i.getView(),
                controller.h.a());
        controller.b.a(controller);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        a_2 controller = getBottomSheetController();
        // The flag is written only when false. When true the key is absent, so onCreate(Bundle) falls
        // back to its computed default. Values of -1 are not written and restore as -1.
        if (!controller.f) {
            outState.putBoolean("bottomsheet:savedBottomSheet", false);
        }
        if (controller.g != -1) {
            outState.putInt("bottomsheet:backStackId", controller.g);
        }
        if (controller.a != -1) {
            outState.putInt("bottomsheet:bottomSheetLayoutId", controller.a);
        }
    }

    @Override
    public void onDestroyView() {
        a_2 controller = getBottomSheetController();
        // The cached layout is released here, so the next onGetLayoutInflater(Bundle) looks it up again.
        if (controller.b != null) {
            // Sets e and passes a null Runnable to b before the reference is dropped.
            controller.e = true;
            controller.b.a((Runnable) null);
            controller.b = null;
        }
        super.onDestroyView();
    }
}
