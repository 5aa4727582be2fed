package flipboard.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import e.f_2;
import flipboard.gui.dialog.LoadingDialog2;
import flipboard.toolbox.rx.LifecycleContext;
import flipboard.util.Log2;
import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Base of the app's screens. It keeps track of whether the screen is running (dialogs and
 * fragments may be shown) and in front of the user, ends bound work (its views' image loads too)
 * when it is destroyed, and shows progress and feedback over itself.
 */
public class FlipboardActivity extends AppCompatActivity implements LifecycleContext {
    public static final Log2 log = Log2.getLogger("activity");

    /** True from onStart until the state is saved or the activity stops: dialogs may be shown. */
    public boolean isRunning;
    /** True from onResume until onPause: the user sees this activity. */
    public boolean isActive;
    public final LifecycleBinder lifecycleBinder = new LifecycleBinder();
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
    }

    @Override
    protected void onStart() {
        super.onStart();
        isRunning = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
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
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        activities.remove(this);
        lifecycleBinder.destroyed.onNext(true);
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
