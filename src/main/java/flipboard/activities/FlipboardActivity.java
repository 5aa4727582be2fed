package flipboard.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.trello.rxlifecycle.android.ActivityEvent;

import e.f_2;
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
    public final LifecycleBinder lifecycleBinder = new LifecycleBinder();
    private static final AtomicInteger lastActivityId = new AtomicInteger();
    /** Tells this screen apart from the app's others (put in extras of what it starts). */
    public final int activityId = lastActivityId.incrementAndGet();
    /** Whether a swipe from the screen's edge goes back; screens that page sideways turn it off. */
    public boolean swipeBackEnabled = true;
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

    public void setMainView(View view) {
        mainView = view;
    }

    /** The screen's toolbar (the view with id toolbar), or null when it has none. */
    public android.support.v7.widget.Toolbar getToolbar() {
        return (android.support.v7.widget.Toolbar) findViewById(flipboard.app.R.id.toolbar);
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
        lifecycleEvents.onNext(ActivityEvent.CREATE);
        launchedFromApp = getIntent().getBooleanExtra(EXTRA_LAUNCHED_FROM_APP, false);
        sharedPreferences = FlipboardManager.getPreferences();
    }

    /** Every screen the app starts learns that the app started it (launchedFromApp). */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        intent.putExtra(EXTRA_LAUNCHED_FROM_APP, true);
        super.startActivityForResult(intent, requestCode, options);
    }

    /** getSupportActionBar(). */
    public ActionBar y() {
        return getSupportActionBar();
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
        lifecycleEvents.onNext(ActivityEvent.RESUME);
        for (LifecycleCallback callback : lifecycleCallbacks) {
            callback.onResume();
        }
    }

    @Override
    protected void onPause() {
        isActive = false;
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

    /** getSupportFragmentManager(). */
    public FragmentManager c() {
        return getSupportFragmentManager();
    }

    /** The screen's lifecycle events, the latest one first. */
    public f_2<ActivityEvent> lifecycle() {
        return f_2.wrap(lifecycleEvents.asObservable());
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
        for (BackPressedHandler handler : backPressedHandlers) {
            if (handler.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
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
        private int messageRes;

        public ProgressConfig withMessage(int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        public <T> f_2.c_2<T, T> toTransformer() {
            return new f_2.c_2<T, T>() {
                @Override
                public f_2<T> a(f_2<T> source) {
                    final LoadingDialog2 dialog = new LoadingDialog2();
                    dialog.setMessage(messageRes);
                    final Action0 dismiss = new Action0() {
                        @Override
                        public void call() {
                            if (dialog.isAdded()) {
                                dialog.dismissAllowingStateLoss();
                            }
                        }
                    };
                    return f_2.wrap(source
                            .doOnSubscribe(new Action0() {
                                @Override
                                public void call() {
                                    if (isRunning) {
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
                            }));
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
