// Stand-in for the maker's bottom-sheet library: OnSheetDismissedListener, told when a sheet is dismissed.
package com.flipboard.bottomsheet;

public interface b_2 {
    void a(BottomSheetLayout bottomSheetLayout);
}
