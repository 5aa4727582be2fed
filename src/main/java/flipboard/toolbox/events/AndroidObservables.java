package flipboard.toolbox.events;

import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardFragment;
import flipboard.util.ViewObservables;
import rx.Observable;

public class AndroidObservables {

    /**
     * Ends the stream (unsubscribing from its source) when the activity is destroyed, so that
     * results do not reach a screen that is gone.
     */
    public static <T> Observable.Transformer<T, T> bindActivity(final FlipboardActivity activity) {
        return source -> source.compose(activity.lifecycleBinder.<T>bindTransformer());
    }

    /**
     * Ends the stream (unsubscribing from its source) when the view is detached from its window, so
     * that results do not reach a view that is no longer shown.
     */
    public static <T> Observable.Transformer<T, T> bindView(final View view) {
        return source -> ViewObservables.bindToView(source, view);
    }

    /**
     * Ends the stream (unsubscribing from its source) when the fragment is destroyed, so that
     * results do not reach a fragment that is gone.
     */
    public static <T> Observable.Transformer<T, T> bindFragment(final FlipboardFragment fragment) {
        return source -> source.compose(fragment.lifecycleBinder.<T>bindTransformer());
    }
}
