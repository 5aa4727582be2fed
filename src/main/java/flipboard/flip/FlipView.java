/*
 * Keeps adapter pages alive only in a window around the current index and shows just the current
 * one, while the pull and end views sit outside that window. setAdapter, setOffscreenPageLimit,
 * selectPage and the adapter's data-set observer all end in populate, which destroys pages outside
 * currentItem ± offscreenPageLimit and instantiates the missing ones between startUpdate and
 * finishUpdate. Touch handling measures the drag along the longer side: a release past a fifth of
 * the page moves one page through selectPage, and a drag beyond the first or last page goes to the
 * pull or end view and its listener instead. Listener lists are copied before each notification,
 * so a listener may add or remove listeners while being called.
 */
package flipboard.flip;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Holds a section's pages stacked on top of each other; the page on top that is visible is the
 * one the user sees. Pages come from a {@link PagerAdapter}; a drag along the flip axis (vertical on
 * a tall view, horizontal on a wide one) flips to the next or previous page. Dragging before the
 * first page shows the pull page, dragging past the last page the end page.
 */
public class FlipView extends FrameLayout implements FlipPager {

    public enum FlipState {IDLE, FLIPPING}

    public interface OnFlipStateChangeListener {
        void onStateChanged(FlipState state);
    }

    public interface OverFlipListener {
        /** @param fraction how far past the end the user dragged, as a fraction of the page. */
        void onOverFlip(float fraction);

        void onOverFlipEnd(float fraction);
    }

    public interface OnPageScrollListener {
        void onPageScrolled(float itemPercent, int leftPosition, int rightPosition);
    }

    public interface OnPageSelectListener {
        void onPageSelected(int newPage, boolean fromUser);
    }

    private PagerAdapter adapter;
    /**
     * Adapter objects keyed by position; after populate only positions within offscreenPageLimit
     * of currentItem remain.
     */
    private final SparseArray<Object> pages = new SparseArray<>();
    private int currentItem;
    /**
     * Pages kept on each side of the current one; setOffscreenPageLimit never lets it drop below
     * 1.
     */
    private int offscreenPageLimit = 1;
    private FlipState state = FlipState.IDLE;
    private final List<OnFlipStateChangeListener> stateListeners = new ArrayList<>();
    /**
     * Called with the selected index and whether it lies at or after the previous current index.
     */
    private final List<Function2<? super Integer, ? super Boolean, Unit>> pageSelectedListeners = new ArrayList<>();
    private final List<OnPageScrollListener> scrollListeners = new ArrayList<>();
    private final List<OnPageSelectListener> selectListeners = new ArrayList<>();
    private View pullPage;
    private OverFlipListener pullListener;
    private View endPage;
    private OverFlipListener endListener;
    private boolean blockParentTouchesAfterFirstPage;
    /**
     * Start of the gesture, set on ACTION_DOWN by both touch paths; distance measures from here.
     */
    private float downX, downY;
    /**
     * Shared by onInterceptTouchEvent and onTouchEvent, so a drag intercepted from a child goes on
     * without crossing the slop a second time.
     */
    private boolean dragging;
    private final int touchSlop;

    /**
     * Any change in the adapter's data rebuilds the page window.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The page shown now, or null when no page is visible. */
    @Override
    public View getCurrentView() {
        // Walks from the last child, drawn on top, downward and skips the edge views, so the
        // topmost visible content page is returned.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View page = getChildAt(i);
            if (page.getVisibility() == View.VISIBLE && page != pullPage && page != endPage) {
                return page;
            }
        }
        return null;
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(PagerAdapter newAdapter) {
        // The old adapter's pages are destroyed inside a startUpdate/finishUpdate pair and its
        // observer is removed, so later changes in it no longer rebuild this view.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter.startUpdate(this);
            for (int i = 0; i < pages.size(); i++) {
                adapter.destroyItem(this, pages.keyAt(i), pages.valueAt(i));
            }
            adapter.finishUpdate(this);
            pages.clear();
        }
        adapter = newAdapter;
        currentItem = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
    }

    public void setOffscreenPageLimit(int limit) {
        // A limit of 0 or -3 becomes 1, so at least one neighbor on each side is always kept.
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    @Override
    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    public void setCurrentItem(int index, boolean animate) {
        selectPage(index, false);
    }

    public void addOnPageSelectedListener(Function2<? super Integer, ? super Boolean, Unit> listener) {
        pageSelectedListeners.add(listener);
    }

    public void addPageSelectListener(OnPageSelectListener listener) {
        selectListeners.add(listener);
    }

    public void addPageChangeListener(OnPageScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addOnFlipStateChangeListener(OnFlipStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void removeOnFlipStateChangeListener(OnFlipStateChangeListener listener) {
        stateListeners.remove(listener);
    }

    public void setPullPage(View page, OverFlipListener listener) {
        pullPage = replaceEdgePage(pullPage, page);
        pullListener = listener;
    }

    public void setEndPage(View page, OverFlipListener listener) {
        endPage = replaceEdgePage(endPage, page);
        endListener = listener;
    }

    public void setBlockParentTouchesAfterFirstPage(boolean block) {
        blockParentTouchesAfterFirstPage = block;
    }

    /**
     * The new view is added last, so it lies above the children added before it, and stays
     * invisible until showEdge reveals it.
     */
    private View replaceEdgePage(View old, View page) {
        if (old != null) {
            removeView(old);
        }
        if (page != null) {
            page.setVisibility(View.INVISIBLE);
            addView(page);
        }
        return page;
    }

    /**
     * Clamps the index to 0..count-1: with 5 pages, 7 becomes 4 and -2 becomes 0. Listeners hear
     * of it when the page changed, or when a user drag asked for it even if clamping left the page
     * in place; FLIPPING is only announced on a real change, IDLE every time.
     */
    private void selectPage(int index, boolean fromUser) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        int target = Math.max(0, Math.min(index, adapter.getCount() - 1));
        boolean forward = target >= currentItem;
        boolean changed = target != currentItem;
        if (changed) {
            setState(FlipState.FLIPPING);
        }
        currentItem = target;
        populate();
        if (changed || fromUser) {
            for (Function2<? super Integer, ? super Boolean, Unit> l : new ArrayList<>(pageSelectedListeners)) {
                l.invoke(target, forward);
            }
            for (OnPageSelectListener l : new ArrayList<>(selectListeners)) {
                l.onPageSelected(target, fromUser);
            }
        }
        setState(FlipState.IDLE);
    }

    /**
     * Listeners are notified on every call, even when the state was already newState.
     */
    private void setState(FlipState newState) {
        state = newState;
        for (OnFlipStateChangeListener l : new ArrayList<>(stateListeners)) {
            l.onStateChanged(newState);
        }
    }

    public FlipState getState() {
        return state;
    }

    /** Creates the pages within the offscreen limit of the current one, drops the others, and shows the current one. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        // Clamps after the adapter shrank: 3 pages and currentItem 5 give 2; 0 pages give 0.
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        adapter.startUpdate(this);
        // Iterates backwards because removeAt shifts the later entries.
        for (int i = pages.size() - 1; i >= 0; i--) {
            int position = pages.keyAt(i);
            Object page = pages.valueAt(i);
            int newPosition = adapter.getItemPosition(page);
            // A page goes when its position no longer exists, lies outside the window, or the
            // adapter reports it gone; with currentItem 4 and limit 1 only 3..5 survive.
            if (position >= count || Math.abs(position - currentItem) > offscreenPageLimit || newPosition == PagerAdapter.POSITION_NONE) {
                pages.removeAt(i);
                adapter.destroyItem(this, position, page);
            }
        }
        // Fills the window clipped to 0..count-1: currentItem 0, limit 1 and 10 pages instantiate
        // positions 0 and 1.
        for (int position = Math.max(0, currentItem - offscreenPageLimit); position < Math.min(count, currentItem + offscreenPageLimit + 1); position++) {
            if (pages.get(position) == null) {
                pages.put(position, adapter.instantiateItem(this, position));
            }
        }
        if (pages.get(currentItem) != null) {
            adapter.setPrimaryItem(this, currentItem, pages.get(currentItem));
        }
        adapter.finishUpdate(this);
        // Runs after finishUpdate so views the adapter added in this pass get their visibility
        // too.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != pullPage && child != endPage) {
                child.setVisibility(isCurrent(child) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    private boolean isCurrent(View child) {
        Object page = pages.get(currentItem);
        return page != null && adapter.isViewFromObject(child, page);
    }

    /**
     * A square view counts as vertical.
     */
    private boolean vertical() {
        return getHeight() >= getWidth();
    }

    /**
     * Positive when the finger moved up (or left), meaning toward the next page.
     */
    private float distance(MotionEvent ev) {
        return vertical() ? downY - ev.getY() : downX - ev.getX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // Past the first page the parent may not take this gesture; on the first page it
                // may still intercept.
                if (blockParentTouchesAfterFirstPage && currentItem > 0 && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Once movement passes the slop this view intercepts, and the rest of the gesture
                // reaches onTouchEvent.
                dragging = Math.abs(distance(ev)) > touchSlop;
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null) {
            return false;
        }
        // At least 1 so the fraction never divides by zero before layout.
        float size = Math.max(1, vertical() ? getHeight() : getWidth());
        float fraction = distance(ev) / size;
        int count = adapter.getCount();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(distance(ev)) <= touchSlop) {
                    return true;
                }
                dragging = true;
                if (fraction < 0 && currentItem == 0) {
                    showEdge(pullPage, pullListener, -fraction, false);
                } else if (fraction > 0 && currentItem >= count - 1) {
                    showEdge(endPage, endListener, fraction, false);
                } else {
                    // currentItem 3 with fraction 0.3 reports pages 3 and 4 at 0.3; fraction -0.3
                    // reports pages 2 and 3 at 0.7.
                    int left = fraction > 0 ? currentItem : currentItem - 1;
                    float percent = fraction > 0 ? fraction : 1 + fraction;
                    for (OnPageScrollListener l : new ArrayList<>(scrollListeners)) {
                        l.onPageScrolled(percent, left, left + 1);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (fraction < 0 && currentItem == 0) {
                        showEdge(pullPage, pullListener, -fraction, true);
                    } else if (fraction > 0 && currentItem >= count - 1) {
                        showEdge(endPage, endListener, fraction, true);
                    } else if (Math.abs(fraction) > 0.2f) {
                        selectPage(currentItem + (fraction > 0 ? 1 : -1), true);
                    }
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * While dragging the edge view is shown on top and onOverFlip is told the fraction; on release
     * it is hidden and onOverFlipEnd gets the final fraction.
     */
    private void showEdge(View page, OverFlipListener listener, float fraction, boolean end) {
        if (page != null) {
            page.setVisibility(end ? View.INVISIBLE : View.VISIBLE);
            page.bringToFront();
        }
        if (listener != null) {
            if (end) {
                listener.onOverFlipEnd(fraction);
            } else {
                listener.onOverFlip(fraction);
            }
        }
    }
}
