// Stand-in: scrambled name for the support library's android.support.v4.app.Fragment. Its lifecycle
// calls reach the scrambled members that subclasses override (a(Bundle) = onCreate, a(inflater,
// container, state) = onCreateView, a(requestCode, resultCode, data) = onActivityResult); the field p_3
// is the arguments Bundle.
package android.support.v4.b;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class k extends Fragment {
    /** The arguments (mArguments). */
    protected Bundle p_3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        p_3 = getArguments();
        a(savedInstanceState);
    }

    /** onCreate(Bundle). */
    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        p_3 = getArguments();
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView(LayoutInflater, ViewGroup, Bundle). */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    /** onActivityResult(int, int, Intent). */
    public void a(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** setArguments(Bundle). */
    public void f(Bundle arguments) {
        setArguments(arguments);
        p_3 = arguments;
    }

    /** getActivity(). */
    public FragmentActivity j() {
        return getActivity();
    }
}
