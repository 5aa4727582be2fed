// Stand-in for the maker's bottom-sheet library: BottomSheetFragmentInterface, a fragment that can be
// shown as a sheet; a() gives the transformer for its sheet.
package com.flipboard.bottomsheet.commons;

public interface b_2 {
    com.flipboard.bottomsheet.c_2 a();
}
