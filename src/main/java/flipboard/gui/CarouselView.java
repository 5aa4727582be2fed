package flipboard.gui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * Pages sideways through a list of items, one page each, under a header with the title of the
 * item the carousel shows. The pages lie under the header; the header's height tells them where
 * their content may start. An adapter makes the page of each item.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class CarouselView extends FrameLayout {

    /** Makes the pages of a carousel. */
    public interface CarouselAdapter<T> {
        /** The page the carousel opens at, for its first item. */
        int getItemPosition(T item);

        /** The page for the item; reuseView is an earlier page that may be reused, or null. */
        View createItemView(T item, View reuseView, ViewGroup parent);

        /** Shown in place of the page at index while it cannot be made yet; null for none. */
        View getPlaceholderView(int index);

        /** Whether the adapter wants the pages to go round; this carousel pages from the first to the last. */
        boolean isInfiniteScroll();
    }

    private final ViewPager pager;
    private final TextView header;
    private final SparseArray<View> pages = new SparseArray<>();
    private final Pages pagerAdapter = new Pages();
    private List<Object> items = new ArrayList<>();
    private CarouselAdapter viewAdapter;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        header = new TextView(context);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        header.setPadding(padding, padding, padding, padding);
        header.setTextColor(0xffffffff);
        header.setShadowLayer(4, 0, 0, 0xff000000);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        header.setVisibility(View.GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void setViewAdapter(CarouselAdapter<?> adapter) {
        viewAdapter = adapter;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (pageChangeListener != null) {
            pager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = listener;
        pager.addOnPageChangeListener(listener);
    }

    /** Shows a page for each item and opens at the adapter's position, which the listener is told. */
    public void setItems(List<?> items) {
        this.items = new ArrayList<>(items);
        pages.clear();
        pager.setAdapter(pagerAdapter);
        if (!this.items.isEmpty()) {
            int start = Math.max(0, Math.min(viewAdapter.getItemPosition(this.items.get(0)), this.items.size() - 1));
            pager.setCurrentItem(start, false);
            if (pageChangeListener != null && start == 0) {
                pageChangeListener.onPageSelected(start);
            }
        }
    }

    /** The header shows the title of the item the carousel stands for. */
    public void bind(Section section, FeedItem item) {
        String title = item.getStrippedTitle();
        header.setText(title);
        header.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Makes every page again (what a page shows may have changed). */
    public void refresh() {
        int current = pager.getCurrentItem();
        pages.clear();
        pagerAdapter.notifyDataSetChanged();
        pager.setCurrentItem(current, false);
    }

    public int getHeaderHeight() {
        return header.getVisibility() == View.GONE ? 0 : header.getMeasuredHeight();
    }

    /** The page made for the position, or null while it is not made. */
    public View getViewAt(int position) {
        return pages.get(position);
    }

    public int getViewCount() {
        return items.size();
    }

    public int getCurrentItem() {
        return pager.getCurrentItem();
    }

    private class Pages extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object page) {
            return view == page;
        }

        @Override
        public int getItemPosition(Object page) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pages.get(position);
            if (page == null) {
                page = viewAdapter.createItemView(items.get(position), null, container);
                if (page == null) {
                    page = viewAdapter.getPlaceholderView(position);
                }
                if (page != null) {
                    pages.put(position, page);
                } else {
                    page = new View(container.getContext());
                }
            }
            if (page.getParent() != null) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object page) {
            container.removeView((View) page);
        }
    }
}
