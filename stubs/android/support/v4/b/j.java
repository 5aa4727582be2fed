// Stand-in: scrambled name for the support library's android.support.v4.app.DialogFragment.
package android.support.v4.b;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class j extends DialogFragment {

    /** dismiss(). */
    public void a() {
        dismiss();
    }

    /** show(FragmentManager, String). */
    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    /** show(FragmentManager, String), with the manager under its scrambled name. */
    public void show(p manager, String tag) {
        show(manager.manager(), tag);
    }

    /** getActivity(). */
    public FragmentActivity j() {
        return getActivity();
    }
}
