package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;

import flipboard.service.FlipboardManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the cover pages that can be flipped past their ends: pulled down they offer a refresh,
 * pulled up they load more. A cover is drawn on the colour and pattern of its
 * {@link PullRefreshConfig}. It shows one of its pages at a time; a drag of more than a quarter of
 * the view along its flip direction moves to the next or previous page.
 */
public abstract class CoverViewBase extends FrameLayout {
    protected final PullRefreshConfig pullRefreshConfig;
    protected boolean pullRefreshEnabled = true;
    protected final List<Page> pages = new ArrayList<>();
    protected int currentViewIndex;
    protected int viewWidth;
    protected int viewHeight;
    /** Where the current drag started and how far it has gone since, along the flip direction. */
    protected float dragStart;
    protected float dragDelta;
    /** The button that ends the pages, shown on {@link #lastPage}. */
    public Button doneButton;
    public View lastPage;
    private final List<ScheduledTask> scheduledTasks = new ArrayList<>();
    private float downPosition;

    public CoverViewBase(Context context, PullRefreshConfig pullRefreshConfig) {
        super(context);
        this.pullRefreshConfig = pullRefreshConfig;
        if (pullRefreshConfig.backgroundPattern != null) {
            setBackground(pullRefreshConfig.backgroundPattern);
        } else {
            setBackgroundColor(pullRefreshConfig.backgroundColor);
        }
    }

    /** One page of the view; an opaque page hides the pages under it. */
    public static class Page {
        public final View view;
        public boolean opaque;

        Page(View view) {
            this.view = view;
        }
    }

    public Page addPage(View view) {
        Page page = new Page(view);
        pages.add(page);
        view.setVisibility(pages.size() - 1 == currentViewIndex ? VISIBLE : GONE);
        addView(view);
        return page;
    }

    /** Whether the view is on the screen now: attached, and it and its parents visible. */
    public static boolean isVisible(View view) {
        return view.isShown();
    }

    public int getCurrentViewIndex() {
        return currentViewIndex;
    }

    public void setCurrentViewIndex(int index) {
        index = Math.max(0, Math.min(index, pages.size() - 1));
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).view.setVisibility(i == index ? VISIBLE : GONE);
        }
        boolean changed = index != currentViewIndex;
        currentViewIndex = index;
        updateDoneButton();
        if (changed) {
            trackPageChange();
        }
    }

    /** Called after the current page changed. */
    protected void trackPageChange() {
    }

    /** The done button can be pressed only while the last page shows. */
    public void updateDoneButton() {
        if (doneButton != null && lastPage != null && !pages.isEmpty()) {
            doneButton.setEnabled(pages.get(currentViewIndex).view == lastPage);
        }
    }

    /** Pages flip up and down unless the view is wider than tall. */
    public boolean isVertical() {
        return viewWidth <= viewHeight;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Takes the gesture from the pages once it moves more than the touch slop.
        return dragged(event) && Math.abs(position(event) - downPosition) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragged(event) && event.getActionMasked() == MotionEvent.ACTION_UP) {
            float size = isVertical() ? viewHeight : viewWidth;
            if (Math.abs(dragDelta) > size / 4) {
                // Dragging up (or left) brings the next page.
                setCurrentViewIndex(currentViewIndex + (dragDelta < 0 ? 1 : -1));
            }
            dragDelta = 0;
        }
        return true;
    }

    /** Follows a drag: dragStart is where it began and dragDelta how far it went, from the view's centre. */
    private boolean dragged(MotionEvent event) {
        float pos = position(event) - (isVertical() ? viewHeight : viewWidth) / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPosition = position(event);
                dragStart = pos - dragDelta;
                return false;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                dragDelta = pos - dragStart;
                return true;
            default:
                return false;
        }
    }

    private float position(MotionEvent event) {
        return isVertical() ? event.getY() : event.getX();
    }

    /** Called when the screen that shows this view pauses: the tasks it scheduled are cancelled. */
    public void onPause() {
        for (ScheduledTask task : new ArrayList<>(scheduledTasks)) {
            task.cancel();
        }
    }

    /** Work this view schedules on the main thread; cancelled with {@link #cancel()} or when the view pauses. */
    public abstract class ScheduledTask implements Runnable {
        protected ScheduledTask() {
            scheduledTasks.add(this);
        }

        public void cancel() {
            FlipboardManager.instance.removeFromMainThread(this);
            scheduledTasks.remove(this);
        }
    }

    /**
     * How the pull-to-refresh and load-more pages look: texts, pictures, spacing and type.
     */
    public static class PullRefreshConfig {
        public int backgroundColor;
        public Drawable backgroundPattern;
        public Drawable pullRefreshDrawable;
        public String flipDownToRefreshText;
        public String releaseToRefreshText;
        public String flipUpToLoadMoreText;
        public String releaseToLoadMoreText;
        /** Space between items, in pixels. */
        public int itemSpace;
        public Typeface typeface;
        /** Whether a refresh or load is running now. */
        public boolean loading;
        public boolean portraitOrientation;
    }
}
