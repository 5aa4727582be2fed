// Stand-in for the maker's bottom-sheet library (BottomSheetLayout), written from its callers: a
// frame that shows one view as a sheet over its content, from the bottom, and dismisses it.
// a(sheet, transformer) and a(sheet) = showWithSheetView, a(Runnable) = dismissSheet, a() = isSheetShowing, a/b(listener) = add/remove
// listeners (c_2 = OnSheetStateChangeListener, b_2 = OnSheetDismissedListener).
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArraySet;

public class BottomSheetLayout extends FrameLayout {
    private final CopyOnWriteArraySet<b_2> dismissListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<c_2> stateListeners = new CopyOnWriteArraySet<>();
    private View sheetView;
    private View dimView;
    private float peekTranslation = -1;
    private boolean shouldDim = true;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The height the sheet shows at first, from the bottom. */
    public void setPeekSheetTranslation(float translation) {
        peekTranslation = translation;
    }

    public void setShouldDimContentView(boolean shouldDim) {
        this.shouldDim = shouldDim;
    }

    /** Shows the view as the sheet, replacing any sheet shown; the transformer follows its position. */
    public void a(View sheet, com.flipboard.bottomsheet.c_2 transformer) {
        if (sheetView != null) {
            removeSheet();
        }
        if (shouldDim) {
            dimView = new View(getContext());
            dimView.setBackgroundColor(Color.argb(0x66, 0, 0, 0));
            dimView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    a((Runnable) null);
                }
            });
            addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        sheetView = sheet;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        addView(sheet, params);
        if (transformer != null) {
            if (getHeight() > 0) {
                transformer.a(peekTranslation >= 0 ? peekTranslation : getHeight(), getHeight(), this, sheet);
            } else {
                // Not laid out yet (a sheet layout made just now): the transformer follows once it has a height.
                addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                        removeOnLayoutChangeListener(this);
                        transformer.a(peekTranslation >= 0 ? peekTranslation : getHeight(), getHeight(), BottomSheetLayout.this, sheet);
                    }
                });
            }
        }
        notifyState(d_2.c);
    }

    /** Shows the view as the sheet, with no transformer. */
    public void a(View sheet) {
        a(sheet, null);
    }

    /** Dismisses the shown sheet; the runnable runs once it is gone. */
    public void a(Runnable runAfterDismiss) {
        if (sheetView != null) {
            removeSheet();
            notifyState(d_2.a);
            for (b_2 listener : dismissListeners) {
                listener.a(this);
            }
        }
        if (runAfterDismiss != null) {
            runAfterDismiss.run();
        }
    }

    /** Whether a sheet is shown. */
    public boolean a() {
        return sheetView != null;
    }

    /** a(), under the library's name. */
    public boolean isSheetShowing() {
        return a();
    }

    /** a(null), under the library's name. */
    public void dismissSheet() {
        a((Runnable) null);
    }

    public void a(b_2 listener) {
        dismissListeners.add(listener);
    }

    public void a(c_2 listener) {
        stateListeners.add(listener);
    }

    public void b(b_2 listener) {
        dismissListeners.remove(listener);
    }

    public void b(c_2 listener) {
        stateListeners.remove(listener);
    }

    private void removeSheet() {
        removeView(sheetView);
        if (dimView != null) {
            removeView(dimView);
            dimView = null;
        }
        sheetView = null;
    }

    private void notifyState(int state) {
        for (c_2 listener : stateListeners) {
            listener.a(state);
        }
    }

    /** OnSheetStateChangeListener. */
    public interface c_2 {
        void a(int state);
    }

    /** The sheet's states. */
    public static final class d_2 {
        /** HIDDEN. */
        public static final int a = 0;
        /** PEEKED. */
        public static final int c = 2;
        /** EXPANDED. */
        public static final int d = 3;

        private d_2() {
        }
    }
}
