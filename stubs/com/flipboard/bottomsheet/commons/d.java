// Stand-in for the maker's bottom-sheet library: a view made to be shown as a sheet (BottomSheetLayout.a(view)),
// written from its one caller, the item menu, which holds one (none is made yet) for its debug row.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.widget.LinearLayout;

public class d extends LinearLayout {
    public d(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
