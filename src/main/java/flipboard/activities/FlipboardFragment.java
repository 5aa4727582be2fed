package flipboard.activities;

/**
 * Base of the app's fragments. It ends bound work when it is destroyed, so no results reach a
 * fragment that is gone.
 */
public class FlipboardFragment extends android.support.v4.app.Fragment {
    public final FlipboardActivity.LifecycleBinder lifecycleBinder = new FlipboardActivity.LifecycleBinder();

    @Override
    public void onDestroy() {
        lifecycleBinder.destroyed.onNext(true);
        super.onDestroy();
    }

    /** The activity that shows the fragment, null while it is not attached. */
    public FlipboardActivity getFlipboardActivity() {
        return (FlipboardActivity) getActivity();
    }
}
