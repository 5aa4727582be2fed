// Stand-in for the maker's bottom-sheet library: BottomSheetFragmentDelegate, the state a fragment
// keeps while it is shown as a sheet (its callers do the work): a = the sheet layout's id, b = the
// layout found, c = dismissed, d = shown by the fragment, e = view destroyed, f = shows as a sheet,
// g = back stack id, h = the fragment as a sheet fragment, i = the fragment. Dismissing the sheet
// removes the fragment, as the library's delegate does.
package com.flipboard.bottomsheet.commons;

import android.support.v4.app.Fragment;

import com.flipboard.bottomsheet.BottomSheetLayout;

public final class a_2 implements com.flipboard.bottomsheet.b_2 {
    public int a = -1;
    public BottomSheetLayout b;
    public boolean c;
    public boolean d;
    public boolean e;
    public boolean f = true;
    public int g = -1;
    public final b_2 h;
    public final Fragment i;

    public <F extends Fragment & b_2> a_2(F fragment) {
        this.h = fragment;
        this.i = fragment;
    }

    /** onDismissed: removes the fragment unless its view is already gone. */
    @Override
    public void a(BottomSheetLayout bottomSheetLayout) {
        if (!c) {
            c = true;
            b = null;
            if (!e && i.getFragmentManager() != null) {
                i.getFragmentManager().beginTransaction().remove(i).commitAllowingStateLoss();
            }
        }
    }
}
