// Stand-in: scrambled name for the support library's android.support.v4.app.Fragment. Its lifecycle
// calls reach the scrambled members that subclasses override (a(Bundle) = onCreate, a(inflater,
// container, state) = onCreateView, a(requestCode, resultCode, data) = onActivityResult,
// a(Context) = onAttach, c() = onDetach, b(Bundle) = onGetLayoutInflater, d(Bundle) =
// onActivityCreated, d() = onStart, w() = onResume, e(Bundle) = onSaveInstanceState, f() =
// onDestroyView, y() = onDestroy, a(boolean) = setUserVisibleHint, e(boolean) = setMenuVisibility,
// x() = onPause, a(MenuItem) = onOptionsItemSelected);
// the fields are the Fragment's own: p_3 the arguments, z_2 the fragment manager, D the parent
// fragment, P the view, F the container id.
package android.support.v4.b;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class k extends Fragment {
    /** The arguments (mArguments). */
    protected Bundle p_3;
    /** getFragmentManager() (mFragmentManager). */
    public FragmentManager z_2;
    /** getParentFragment() (mParentFragment). */
    public k D;
    /** getView() (mView). */
    public View P;
    /** The id of the container it was added to (mContainerId); 0 when none. */
    public int F;

    @Override
    public void onAttach(Context context) {
        z_2 = getFragmentManager();
        D = getParentFragment() instanceof k ? (k) getParentFragment() : null;
        F = getId();
        p_3 = getArguments();
        a(context);
    }

    /** onAttach(Context). */
    public void a(Context context) {
        super.onAttach(context);
    }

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
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        return b(savedInstanceState);
    }

    /** onGetLayoutInflater(Bundle). */
    public LayoutInflater b(Bundle savedInstanceState) {
        return super.onGetLayoutInflater(savedInstanceState);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        P = view;
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        P = getView();
        d(savedInstanceState);
    }

    /** onActivityCreated(Bundle). */
    public void d(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        d();
    }

    /** onStart(). */
    public void d() {
        super.onStart();
    }

    @Override
    public void onResume() {
        w();
    }

    /** onResume(). */
    public void w() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        e(outState);
    }

    /** onSaveInstanceState(Bundle). */
    public void e(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        f();
        P = null;
    }

    /** onDestroyView(). */
    public void f() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        y();
    }

    /** onDestroy(). */
    public void y() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        c();
    }

    /** onDetach(). */
    public void c() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        x();
    }

    /** onPause(). */
    public void x() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    /** onOptionsItemSelected(MenuItem). */
    public boolean a(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /** setHasOptionsMenu(true), its constant argument dropped by the optimizer. */
    public final void t() {
        setHasOptionsMenu(true);
    }

    /** getString(int). */
    public final String a(int resId) {
        return getString(resId);
    }

    /** getString(int, Object...). */
    public final String a(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    /** requireActivity(). */
    public final FragmentActivity Q() {
        return requireActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    /** onActivityResult(int, int, Intent). */
    public void a(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        a(isVisibleToUser);
    }

    /** setUserVisibleHint(boolean). */
    public void a(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        e(menuVisible);
    }

    /** setMenuVisibility(boolean). */
    public void e(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    /** setArguments(Bundle). */
    public void f(Bundle arguments) {
        setArguments(arguments);
        p_3 = arguments;
    }

    /** isAdded(). */
    public final boolean o() {
        return isAdded();
    }

    /** getContext(). */
    public Context i() {
        return getContext();
    }

    /** getActivity(). */
    public FragmentActivity j() {
        return getActivity();
    }

    /** getChildFragmentManager(). */
    public FragmentManager m() {
        return getChildFragmentManager();
    }
}
