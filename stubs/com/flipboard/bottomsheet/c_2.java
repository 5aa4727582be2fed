// Stand-in for the maker's bottom-sheet library: ViewTransformer, told where the sheet is (its
// translation out of the maximum) so that it can move other views along.
package com.flipboard.bottomsheet;

import android.view.View;

public interface c_2 {
    void a(float translation, float maxTranslation, BottomSheetLayout parent, View view);

    /** getDimAlpha: how dark the content behind the sheet is at the translation; none unless the transformer says. */
    default float a(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent) {
        return 0;
    }
}
