package flipboard.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.trello.rxlifecycle.android.ActivityEvent;

import flipboard.app.actionbar.ActionBarHost;
import flipboard.gui.dialog.AlertDialogBuilder;
import flipboard.gui.dialog.LoadingDialog2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.rx.LifecycleContext;
import flipboard.util.Log2;
import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Base of the app's screens. It keeps track of whether the screen is running (dialogs and
 * fragments may be shown) and in front of the user, ends bound work (its views' image loads too)
 * when it is destroyed, and shows progress and feedback over itself.
 */
public class FlipboardActivity extends AppCompatActivity implements LifecycleContext {
    public static final Log2 log = Log2.getLogger("activity");
    private static final String EXTRA_LAUNCHED_FROM_APP = "launched_from_app";

    /** True from onStart until the state is saved or the activity stops: dialogs may be shown. */
    public boolean isRunning;
    /** True from onResume until onPause: the user sees this activity. */
    public boolean isActive;
    /** The time the user spent on this screen in its earlier resumed spells (ms); the current one runs from resumeTimestamp. */
    protected long activeTime;
    /** When the screen was last resumed (ms), 0 while it is paused. */
    protected long resumeTimestamp;
    /** Set by screens that may show their content full screen (video players). */
    protected boolean fullscreenSupported;
    /** Cleared by screens that style their window themselves (full-screen players). */
    protected boolean applyWindowStyle = true;
    public final LifecycleBinder lifecycleBinder = new LifecycleBinder();
    private static final AtomicInteger lastActivityId = new AtomicInteger();
    /** Tells this screen apart from the app's others (put in extras of what it starts). */
    public final int activityId = lastActivityId.incrementAndGet();
    /** Whether a swipe from the screen's edge goes back; screens that page sideways turn it off. */
    public boolean swipeBackEnabled = true;
    private boolean nestedScrollerActive;
    private boolean swipeBackBeforeNestedScroller;
    /** Whether this screen belongs to the app after the first launch; the first-launch screens clear it. */
    protected boolean checkFirstLaunch = true;
    private final BehaviorSubject<ActivityEvent> lifecycleEvents = BehaviorSubject.create();
    private final List<LifecycleCallback> lifecycleCallbacks = new CopyOnWriteArrayList<>();
    private final List<BackPressedHandler> backPressedHandlers = new CopyOnWriteArrayList<>();
    private BottomSheetLayout bottomSheetLayout;

    /** Told each time the screen is resumed. */
    public interface LifecycleCallback {
        void onResume();
    }

    /** Offered the back button before the screen handles it; returns true when it used it. */
    public interface BackPressedHandler {
        boolean onBackPressed();
    }
    /** True when one of the app's own screens started this one (not the system or another app). */
    public boolean launchedFromApp;
    /** The app's preferences. */
    public SharedPreferences sharedPreferences;
    /** The app's central service. */
    protected final FlipboardManager flipboardManager = FlipboardManager.instance;
    /** Whether the screen shows content of its own (a screen that only forwards sets it false). */
    protected boolean showingContent = true;
    /** The screen's main view, once it has one. */
    protected View mainView;
    /** Refreshes the screen when the network comes back, for the screens that register it. */
    protected NetworkObserver networkObserver;
    /** Set when the screen sent the user elsewhere instead of showing itself. */
    protected boolean redirected;
    /** Set once the screen has built its content. */
    protected boolean wasLaunched;
    /** True when this screen started the app's task (nothing of the app was open before it). */
    protected boolean isNewLaunch;
    /** Whether the user was logged in when the screen was created. */
    protected boolean isLoggedIn;
    /** Whether the screen keeps the default behaviour of the app's screens; screens shown as a sheet clear it. */
    protected boolean defaultBehaviorEnabled = true;
    /** The item to save for later once the read-later login (request code 1) comes back. */
    public flipboard.model.FeedItem pendingReadLaterItem;

    /** A view that pages sideways inside the screen became active: edge swipes are its own, not a way back. */
    public void onNestedScrollerActive() {
        if (!nestedScrollerActive) {
            nestedScrollerActive = true;
            swipeBackBeforeNestedScroller = swipeBackEnabled;
            swipeBackEnabled = false;
        }
    }

    public void onNestedScrollerInactive() {
        if (nestedScrollerActive) {
            nestedScrollerActive = false;
            swipeBackEnabled = swipeBackBeforeNestedScroller;
        }
    }

    public void setSupportContentView(View view) {
        setContentView(view);
    }

    public void setMainView(View view) {
        mainView = view;
    }

    /** The screen's toolbar (the view with id toolbar), or null when it has none. */
    public android.support.v7.widget.Toolbar getToolbar() {
        return (android.support.v7.widget.Toolbar) findViewById(flipboard.app.R.id.toolbar);
    }

    /** Makes toolbar the screen's action bar: the options menu shows on it. */
    public void setToolbar(android.support.v7.widget.Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /** An FLToolbar keeps only its own menu dispatcher, so the options menu's clicks reach the screen and its fragments through a listener of it. */
    @Override
    public void setSupportActionBar(android.support.v7.widget.Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        if (toolbar instanceof flipboard.gui.actionbar.FLToolbar) {
            ((flipboard.gui.actionbar.FLToolbar) toolbar).addMenuListener(item -> onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
        }
    }

    public NetworkObserver getNetworkObserver() {
        return networkObserver;
    }

    /** The user asked to refresh, or the network came back (see {@link NetworkObserver}). */
    protected void onRefresh() {
    }

    /** Hears connectivity changes; when the network is available again, the screen refreshes. */
    public static class NetworkObserver extends android.content.BroadcastReceiver {
        private final FlipboardActivity activity;

        public NetworkObserver(FlipboardActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            if (flipboard.io.NetworkManager.isNetworkAvailable()) {
                activity.onRefresh();
            }
        }
    }
    /** The app's screens that exist (created and not yet destroyed). */
    private static final Set<FlipboardActivity> activities = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<FlipboardActivity, Boolean>()));

    /**
     * How many of the app's screens exist and are not finishing: 0 once the user has left the
     * last one (backed out of it), more while the app is only in the background.
     */
    public static int getActivityCount() {
        int count = 0;
        synchronized (activities) {
            for (FlipboardActivity activity : activities) {
                if (!activity.isFinishing()) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activities.add(this);
        setDefaultOrientation();
        lifecycleEvents.onNext(ActivityEvent.CREATE);
        launchedFromApp = getIntent().getBooleanExtra(EXTRA_LAUNCHED_FROM_APP, false);
        isNewLaunch = isTaskRoot();
        isLoggedIn = flipboardManager.getUser().isLoggedIn();
        sharedPreferences = FlipboardManager.getPreferences();
    }

    /** Every screen the app starts learns that the app started it (launchedFromApp). */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        intent.putExtra(EXTRA_LAUNCHED_FROM_APP, true);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isRunning = true;
        lifecycleEvents.onNext(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
        isActive = true;
        resumeTimestamp = System.currentTimeMillis();
        lifecycleEvents.onNext(ActivityEvent.RESUME);
        for (LifecycleCallback callback : lifecycleCallbacks) {
            callback.onResume();
        }
    }

    @Override
    protected void onPause() {
        isActive = false;
        if (resumeTimestamp > 0) {
            activeTime += System.currentTimeMillis() - resumeTimestamp;
            resumeTimestamp = 0;
        }
        lifecycleEvents.onNext(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Fragment transactions are not allowed once the state is saved.
        isRunning = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        isRunning = false;
        lifecycleEvents.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        activities.remove(this);
        lifecycleBinder.destroyed.onNext(true);
        lifecycleEvents.onNext(ActivityEvent.DESTROY);
        super.onDestroy();
    }

    /** The screen's name in usage events (nav_from); each screen may name itself. */
    public String getPageName() {
        return getClass().getSimpleName();
    }

    /** The screen's name in its usage events; screens may name themselves. */
    public String getUsageName() {
        return getPageName();
    }

    @Override
    public void finish() {
        super.finish();
        finishTransition();
    }

    /** The screen's own closing animation, run as it finishes; none by default. */
    protected void finishTransition() {
    }

    /** Sets the screen's orientation as it is created; screens that choose their own orientation override it. */
    public void setDefaultOrientation() {
    }

    /** Told when the screen's display is hidden; nothing to do by default. */
    public void onDisplayHidden() {
    }

    /** The view a screen plays its video in, or null. */
    public View getVideoContainer() {
        return null;
    }

    /** The screen's lifecycle events, the latest one first. */
    public Observable<ActivityEvent> lifecycle() {
        return lifecycleEvents.asObservable();
    }

    public void addLifecycleCallback(LifecycleCallback callback) {
        lifecycleCallbacks.add(callback);
    }

    public void removeLifecycleCallback(LifecycleCallback callback) {
        lifecycleCallbacks.remove(callback);
    }

    /** The handler added last is offered the back button first. */
    public void addBackPressedHandler(BackPressedHandler handler) {
        backPressedHandlers.add(0, handler);
    }

    @Override
    public void onBackPressed() {
        onBackDispatched();
        for (BackPressedHandler handler : backPressedHandlers) {
            if (handler.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    /** Told of each back press before it is handled. */
    public void onBackDispatched() {
    }

    /** The user asked to go back (the toolbar's up button): handled as the back button. */
    public void onBackRequested() {
        onBackPressed();
    }

    /** The name of what the screen shows, for usage events; null when it shows no section. */
    public String getSectionTrackingName() {
        return null;
    }

    /** The section the screen shows now, or null. */
    public flipboard.service.Section getCurrentSection() {
        return getSection();
    }

    /** Where the screen's usage events say they come from. */
    public String getUsageSource() {
        return getPageName();
    }

    /** Sets up the screen's views once its content is in place (its root view's debug hooks). */
    public void setupViews() {
        flipboardManager.setupRootView(getContentView());
    }

    /** The section a feed screen was opened for; null on other screens. */
    public flipboard.service.Section getSection() {
        return null;
    }

    /** The remote id of the section the screen was opened for (its "sid" extra). */
    protected String getSectionRemoteId() {
        return getIntent().getStringExtra("sid");
    }

    /** The items the screen shows now. */
    public List<flipboard.model.FeedItem> getFeedItems() {
        List<flipboard.model.FeedItem> items = getCurrentFeedItems();
        return items != null ? items : Collections.<flipboard.model.FeedItem>emptyList();
    }

    /** The items a feed screen shows now, or null. */
    public List<flipboard.model.FeedItem> getCurrentFeedItems() {
        return null;
    }

    /** Builds a feed screen's section fragment again (its density changed); other screens have none. */
    protected void recreateSectionFragment() {
    }

    /** Runs action on each live screen of the given type. */
    public static <T extends FlipboardActivity> void forEachActivity(Class<T> type, flipboard.util.Consumer<? super T> action) {
        List<FlipboardActivity> live;
        synchronized (activities) {
            live = new java.util.ArrayList<>(activities);
        }
        for (FlipboardActivity activity : live) {
            if (type.isInstance(activity)) {
                action.accept(type.cast(activity));
            }
        }
    }

    /** The permission requests waiting for the user's answer, by request code. */
    private final java.util.Map<Integer, rx.subjects.PublishSubject<Boolean>> permissionRequests = new java.util.HashMap<>();

    /** Asks the user for the permission when the app lacks it; emits whether the app has it. */
    public Observable<Boolean> requestPermission(String permission) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return Observable.just(Boolean.TRUE);
        }
        rx.subjects.PublishSubject<Boolean> answer = rx.subjects.PublishSubject.create();
        int requestCode = permissionRequests.size() + 1;
        permissionRequests.put(requestCode, answer);
        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        return answer;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        rx.subjects.PublishSubject<Boolean> answer = permissionRequests.remove(requestCode);
        if (answer != null) {
            answer.onNext(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED);
            answer.onCompleted();
        }
    }

    /** An intent that opens the app's home screen, from navFrom. */
    public Intent createIntent(String navFrom) {
        return new Intent(this, flipboard.activities.LaunchActivity.class).putExtra("flipboard_nav_from", navFrom);
    }

    /** Opens what intent names in place of this screen. */
    public void launchIntent(Intent intent) {
        startActivity(intent);
        finish();
    }

    /** Files a bug report about this screen, with a screenshot and an item's data when given. */
    public void showReportBug(android.net.Uri screenshot, String itemData) {
        flipboard.service.JiraClient.Issue issue = new flipboard.service.JiraClient.Issue();
        issue.fields.summary = getPageName();
        issue.itemData = itemData;
        flipboard.service.Account account = flipboardManager.getUser().getAccount("flipboard");
        flipboard.service.JiraClient.reportIssue(issue, screenshot, account != null ? account.userService.getEmail() : null)
                .subscribe(new flipboard.toolbox.events.DefaultSubscriber<List<java.util.Map<String, Object>>>());
    }

    public boolean isRunning() {
        return isRunning;
    }

    /** Whether the user can act on the screen now: it is running and not finishing. */
    public boolean isInteractive() {
        return isRunning && !isFinishing();
    }

    public FragmentManager getDialogFragmentManager() {
        return getSupportFragmentManager();
    }

    /** The screen's window without a title bar; called before its content is set. */
    public void setupWindow() {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** The frame that holds the screen's content. */
    public ViewGroup getRootContentView() {
        return findViewById(android.R.id.content);
    }

    /** The screen's own content view (what setContentView set), or the frame while there is none. */
    public View getContentView() {
        ViewGroup root = getRootContentView();
        return root.getChildCount() > 0 ? root.getChildAt(0) : root;
    }

    /**
     * The sheet that slides up over the screen: the content's own when it has one, else one put
     * around the content the first time it is asked for.
     */
    public BottomSheetLayout getBottomSheetLayout() {
        if (bottomSheetLayout == null) {
            View content = getContentView();
            if (content instanceof BottomSheetLayout) {
                bottomSheetLayout = (BottomSheetLayout) content;
            } else {
                ViewGroup root = getRootContentView();
                bottomSheetLayout = new BottomSheetLayout(this);
                if (content != root) {
                    root.removeView(content);
                    bottomSheetLayout.addView(content);
                }
                root.addView(bottomSheetLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        return bottomSheetLayout;
    }

    /** The view that a sheet opened from an item's menu (the flip sheet) stands for: the screen's content. */
    public View getAnchorView() {
        return getContentView();
    }

    /** A view was shown as the bottom sheet: the keyboard goes, so it does not cover the sheet. */
    public void onSheetShown() {
        flipboard.toolbox.ViewUtil.hideKeyboard(this);
    }

    /** Short messages over this screen. */
    public Toaster getToaster() {
        return new Toaster();
    }

    public final class Toaster {
        public void show(String message) {
            Toast.makeText(FlipboardActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        public void showSuccess(String message) {
            show(message);
        }

        /** A failure, shown for longer than other messages. */
        public void showError(String message) {
            Toast.makeText(FlipboardActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /** Whether flipping an item opens the flip sheet (FlipUIController) over this screen, else the share screen. */
    public boolean flipSheetEnabled = true;

    /** What a screen started with {@link #startForResult} hears when it finishes. */
    public interface ResultCallback {
        default void onResult(int resultCode, Intent data) {
        }
    }

    private final android.util.SparseArray<ResultCallback> resultCallbacks = new android.util.SparseArray<>();

    /** Starts the screen; the callback hears its result. */
    public void startForResult(Intent intent, int requestCode, ResultCallback callback) {
        resultCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ResultCallback callback = resultCallbacks.get(requestCode);
        if (callback != null) {
            resultCallbacks.remove(requestCode);
            callback.onResult(resultCode, data);
        }
    }

    /** A message over this screen that may carry an icon and be placed (ToastUtil). */
    public flipboard.gui.ToastUtil getToast() {
        return new flipboard.gui.ToastUtil(this);
    }

    /** The part of the screen that hosts its action bar, or null when the screen has none. */
    public ActionBarHost getActionBarHost() {
        return null;
    }

    /** Shows the alert over this screen while the screen can show dialogs. */
    public void showAlert(AlertDialogBuilder.Builder builder) {
        if (isRunning) {
            builder.show();
        }
    }

    public void showDialog(AlertDialogBuilder.Builder builder) {
        showAlert(builder);
    }

    /** Called right after the screen finished itself: it fades out rather than sliding away. */
    public void afterFinish() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Closes a dialog shown over this screen, if it is still showing. */
    public void dismissDialog(DialogInterface dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** Keeps a value with this screen's intent, for the steps that follow on it. */
    public void putString(String key, String value) {
        getIntent().putExtra(key, value);
    }

    /** A wait indicator shown over this screen while an Observable runs. */
    public ProgressConfig progressIndicator() {
        return new ProgressConfig();
    }

    /** Brief feedback over this screen: an icon and a message. */
    public FeedbackHud feedbackHud() {
        return new FeedbackHud();
    }

    /**
     * Binds Observables to this activity's life: they complete when it is destroyed, so no work
     * reaches a screen that is gone.
     */
    public static final class LifecycleBinder {
        final BehaviorSubject<Boolean> destroyed = BehaviorSubject.create(false);

        public <T> Observable.Transformer<T, T> bindTransformer() {
            return new Observable.Transformer<T, T>() {
                @Override
                public Observable<T> call(Observable<T> source) {
                    return source.takeUntil(destroyed.filter(new Func1<Boolean, Boolean>() {
                        @Override
                        public Boolean call(Boolean isDestroyed) {
                            return isDestroyed;
                        }
                    }));
                }
            };
        }
    }

    /**
     * A wait dialog with a message, shown from subscription on. It closes on an error, and on
     * completion when {@link #dismissOnComplete} is set (otherwise it stays until the screen goes).
     */
    public final class ProgressConfig {
        public boolean dismissOnComplete;
        /** Whether the transformer shows the dialog at all, and whether the user may close it. */
        public boolean showProgress = true;
        public boolean cancelable = true;
        private int messageRes;

        public ProgressConfig withMessage(int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        /** Shows the wait dialog now, until the screen goes. */
        public void show() {
            LoadingDialog2 dialog = new LoadingDialog2();
            dialog.setMessage(messageRes);
            if (isRunning) {
                dialog.showNow(getSupportFragmentManager(), "progress");
            }
        }

        public <T> Observable.Transformer<T, T> toTransformer() {
            return new Observable.Transformer<T, T>() {
                @Override
                public Observable<T> call(Observable<T> source) {
                    final LoadingDialog2 dialog = new LoadingDialog2();
                    dialog.setMessage(messageRes);
                    dialog.setCancelable(cancelable);
                    final Action0 dismiss = new Action0() {
                        @Override
                        public void call() {
                            if (dialog.isAdded()) {
                                dialog.dismissAllowingStateLoss();
                            }
                        }
                    };
                    return source
                            .doOnSubscribe(new Action0() {
                                @Override
                                public void call() {
                                    if (isRunning && showProgress) {
                                        dialog.showNow(getSupportFragmentManager(), "progress");
                                    }
                                }
                            })
                            .doOnError(new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    dismiss.call();
                                }
                            })
                            .doOnCompleted(new Action0() {
                                @Override
                                public void call() {
                                    if (dismissOnComplete) {
                                        dismiss.call();
                                    }
                                }
                            });
                }
            };
        }
    }

    /** Shows an icon above a message in a dark box in the middle of the screen, for a moment. */
    public final class FeedbackHud {

        public void show(int iconRes, String message) {
            int padding = Math.round(16 * getResources().getDisplayMetrics().density);
            TextView view = new TextView(FlipboardActivity.this);
            view.setText(message);
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            view.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
            view.setCompoundDrawablePadding(padding / 2);
            view.setPadding(padding, padding, padding, padding);
            view.setBackgroundColor(0xcc000000);
            Toast toast = new Toast(FlipboardActivity.this);
            toast.setView(view);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
