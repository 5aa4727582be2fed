package flipboard.util;

import android.view.View;

import flipboard.activities.FlipboardActivity;
import rx.Emitter;
import rx.Observable;

/**
 * Ties the loads of a view to the view and its screen.
 */
public class ViewObservables {

    /** Ends the stream when the view is detached from its window. */
    public static <T> Observable<T> bindToView(Observable<T> observable, final View view) {
        return observable.takeUntil(Observable.<View>create(emitter -> {
            final View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    emitter.onNext(v);
                }
            };
            view.addOnAttachStateChangeListener(listener);
            emitter.setCancellation(() -> view.removeOnAttachStateChangeListener(listener));
        }, Emitter.BackpressureMode.LATEST));
    }

    /** The lifecycle of the view's loads: that of its activity (a LifecycleContext). */
    public static FlipboardActivity.LifecycleBinder lifecycleOf(View view) {
        return ((FlipboardActivity) view.getContext()).lifecycleBinder;
    }

    /** Ends the stream when the lifecycle ends (the activity is destroyed). */
    public static <T> Observable<T> bindToLifecycle(Observable<T> observable, FlipboardActivity.LifecycleBinder lifecycle) {
        return observable.compose(lifecycle.<T>bindTransformer());
    }
}
