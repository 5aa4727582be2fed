package flipboard.activities;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments. It ends bound work when it is destroyed, so no results reach a
 * fragment that is gone.
 */
public class FlipboardFragment extends Fragment {
    public final FlipboardActivity.LifecycleBinder lifecycleBinder = new FlipboardActivity.LifecycleBinder();

    @Override
    public void onDestroy() {
        lifecycleBinder.destroyed.onNext(true);
        super.onDestroy();
    }
}
