/*
 * One tab is built for each page of the adapter, laid out in an inner strip inside a horizontal
 * scroll view. Taps move the pager, and the pager's page changes call back into the strip's
 * select, which marks that tab as selected and redraws the indicator bar under it.
 * setSelectedIndicatorColors only sets the paint that bar is drawn with. setViewPager must run
 * before any tab exists, because the tap listeners read the pager field.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page with the page's title; tapping a tab shows its page,
 * and a bar in the indicator colour underlines the tab of the page shown.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /** The tabs share the row's width evenly. */
    public static final int DISTRIBUTE_EVENLY = 1;

    private final TabStrip strip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport stretches the strip to at least the row's width, so evenly weighted
        // tabs can share the whole width when their text is narrower.
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first colour is used; an empty call gives colour 0, a fully transparent bar.
        strip.indicatorPaint.setColor(colors.length > 0 ? colors[0] : 0);
        strip.invalidate();
    }

    /** Shows a tab for each page of the adapter and follows the pager; mode {@link #DISTRIBUTE_EVENLY} or 0. */
    public void setViewPager(int mode, ViewPager pager, PagerAdapter adapter) {
        viewPager = pager;
        // Clearing first lets a second call rebuild the tabs instead of appending to the old ones.
        strip.removeAllViews();
        // 12dp of padding, for example 24 px at a display density of 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // Each listener keeps its own copy of the index, since the loop variable keeps
            // changing.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 splits the row's width equally. For example, three tabs in
            // a 900 px row get 300 px each.
            LinearLayout.LayoutParams params = mode == DISTRIBUTE_EVENLY
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            strip.addView(tab, params);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                strip.select(position);
            }
        });
        // onPageSelected fires only on later changes, so the current page is marked here once.
        strip.select(pager.getCurrentItem());
    }

    private static final class TabStrip extends LinearLayout {
        final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int selected;

        TabStrip(Context context) {
            super(context);
            // Layouts skip onDraw unless this flag is cleared, and the bar would never be drawn.
            setWillNotDraw(false);
            indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        }

        void select(int position) {
            selected = position;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // getChildAt gives null for an index with no tab, such as before any tabs are added;
            // then no bar is drawn.
            View tab = getChildAt(selected);
            if (tab != null) {
                // The bar spans the selected tab's left and right edges and fills the strip's
                // bottom indicatorHeight pixels.
                canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
            }
        }
    }
}
