/*
 * Shows one Section as a table-of-contents tile that holds a current TocColors view and a pending
 * one, and swaps or flips between them. A new pending tile is built when the section reports a
 * changed tocItem, and onTileLoaded decides how it replaces the current one. The swap is instant
 * when nothing useful is shown or the TOCPage has a latest section preview; otherwise pendingFlip
 * is set and flipTile animates it through the ancestor TileGrid once the page is visible and idle.
 * Section messages arrive through onChanged only after onAttachedToWindow registers the tile as an
 * observer inside a TOCPage. Edit and drag states scale the tile around its center and show a
 * delete button, and MoreTile is a fixed, non-draggable tile whose label shows a count.
 */
package flipboard.gui.toc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.ContentDrawerTabletActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.app.flipping.CoverViewBase;
import flipboard.app.flipping.FlippingContainer;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.dialog.AlertDialogBuilder;
import flipboard.model.FeedItem;
import flipboard.samsung.spen.SPenHoverListener;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.toolbox.ColorUtil;
import flipboard.toolbox.DataObservable;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.ViewUtil;
import flipboard.toolbox.listeners.FeedItemHost;
import flipboard.util.Consumer;
import flipboard.util.FlipboardUtils;
import flipboard.util.FloatAnimator;
import flipboard.util.Log2;
import flipboard.util.NavigationHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Draws itself scaled through FloatAnimator.Scalable, and takes part in DynamicGridLayout dragging
 * through DraggableTile.
 */
public class TileContainer extends FrameLayout implements View.OnClickListener, DynamicGridLayout.DraggableTile, FeedItemHost,
        DataObservable<Section, Section.SectionMessageType, Object>, FloatAnimator.Scalable {

    /**
     * Shared TOCPage loggers: this one is used only for the pending-flip debug line, and the next
     * one only for hover events.
     */
    private static Log2 tocPageLogger = TOCPage.log;
    private static Log2 tocLogger = TOCPage.hoverLog;

    protected Section section;
    /** the current content for this tile. */
    protected TocColors currentTile;
    /** the content that is getting ready to show in this tile. */
    protected TocColors pendingTile;
    /**
     * Created only when isDraggable() is true, which it always is for this class; it is placed
     * partly outside the tile's top-left corner, and setClipChildren(false) in initViews lets it
     * show there.
     */
    protected ImageView deleteImage;
    protected FLBusyView busyView;
    protected FeedItem currentTocItem;

    /**
     * Cached by getPageFlipper the first time an ancestor TileGrid is found.
     */
    TileGrid pageFlipper;
    /**
     * True when the tile was attached outside any TOCPage; onDetachedFromWindow reads it so
     * removeObserver is only called when addObserver was.
     */
    boolean notAttached;
    /**
     * A copy owned by this view: dispatchTouchEvent replaces and recycles it, and onClick reads it
     * once and then recycles it.
     */
    MotionEvent lastTouchEvent;

    private DynamicGridLayout.TileState state = DynamicGridLayout.TileState.normal;
    /**
     * -1 unless copied from a source tile's current TocColors; the value is passed to createTile,
     * and only offsetX is reset after each new tile.
     */
    private int offsetX = -1;
    private int offsetY = -1;
    private float scale = 1.0f;
    /**
     * Set when a loaded pending tile must be flipped in rather than swapped; compareAndSet keeps
     * the flip from starting twice for the same pending tile.
     */
    private AtomicBoolean pendingFlip = new AtomicBoolean();
    /**
     * Written by setVisible and cleared on detach; the busy spinner is only shown while this is
     * true.
     */
    boolean visible = false;

    public TileContainer(Context context, Section section) {
        super(context);
        this.section = section;
        initViews();
    }

    /**
     * Used by createDragCopy: the copy starts from the source's current tile offsets and item, so
     * the source must have a non-null currentTile. setState runs after initViews because it needs
     * deleteImage, and it has an effect only when the source is not in the normal state, since the
     * copy starts as normal.
     */
    private TileContainer(Context context, TileContainer tile) {
        super(context);
        this.section = tile.section;
        TocColors currentTile = tile.currentTile;
        this.offsetX = currentTile.offsetX;
        this.offsetY = currentTile.offsetY;
        this.currentTocItem = currentTile.item;
        initViews();
        setState(tile.state, false);
    }

    static SectionManager getUser() {
        return FlipboardManager.instance.getUser();
    }

    public Section getSection() {
        return section;
    }

    /**
     * Looked up on every call, unlike getPageFlipper; it returns null when the tile is not inside
     * a TOCPage.
     */
    protected final TOCPage getTocPage() {
        return ViewUtil.findAncestor(TileContainer.this, TOCPage.class);
    }

    /**
     * A null lookup is not cached, so the ancestor search repeats until a TileGrid is found.
     */
    protected final TileGrid getPageFlipper() {
        if (pageFlipper == null) {
            pageFlipper = ViewUtil.findAncestor(TileContainer.this, TileGrid.class);
        }
        return pageFlipper;
    }

    protected boolean canFlip() {
        return true;
    }

    @Override
    public float getScale() {
        return scale;
    }

    /**
     * Besides redrawing itself, invalidates the scaled area in the parent and widens it up and
     * left by the delete button size, because the button sits outside the tile bounds. For
     * example, a 200-wide tile at scale 1.1 gives scaleWidth 220, so the dirty area spans from
     * left+100-110-deleteWidth to left+210. This step is skipped while dragging unless the parent
     * is a TileGrid.
     */
    @Override
    public void setScale(float scale) {
        this.scale = scale;
        View parent = (View) getParent();
        if (parent != null &&
                (state != DynamicGridLayout.TileState.dragging || parent instanceof TileGrid)) {
            int width = getWidth();
            int height = getHeight();
            int centerX = getLeft() + width / 2;
            int centerY = getTop() + height / 2;
            int scaleWidth = (int) (width * scale + 0.5);
            int scaleHeight = (int) (height * scale + 0.5);
            parent.invalidate(centerX - (scaleWidth / 2) - deleteImage.getWidth(),
                    centerY - (scaleHeight / 2) - deleteImage.getHeight(),
                    centerX + (scaleWidth / 2),
                    centerY + (scaleHeight / 2));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Scales the canvas around the tile center before children draw; at exactly 1 the canvas
        // is left untouched.
        if (scale != 1f) {
            canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
        }
        super.onDraw(canvas);
    }

    @Override
    public String toString() {
        return StringUtil.format("%s[%s: state=%s, scale=%s, pendingFlip=%s]",
                this.getClass().getName(),
                this.section.getDisplayTitle(),
                state,
                scale,
                pendingFlip.get());
    }

    /**
     * With enableActions false, the copy's click and delete listeners are cleared; the long-click
     * listener set in initViews stays.
     */
    @Override
    public final View createDragCopy(boolean enableActions) {
        TileContainer copy = new TileContainer(getContext(), this);
        if (!enableActions) {
            copy.setOnClickListener(null);
            copy.deleteImage.setOnClickListener(null);
        }
        return copy;
    }

    @Override
    public boolean isDraggable() {
        return true;
    }

    /**
     * One listener is shared by all tiles. It starts a drag in each TileGrid ancestor that has no
     * running flips and has a drag controller. It returns true even when no drag starts, so the
     * long press is always consumed.
     */
    static private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View view) {
            if (!FlipboardManager.isTouchDisabled() && !FlipboardManager.isCurrentTouchFlinging()) {
                FlipboardUtils.forEachAncestorOfType(view, TileGrid.class, new Consumer<TileGrid>() {
                    @Override
                    public void accept(TileGrid tileGrid) {
                        if (tileGrid.getRunningFlips() == 0 && tileGrid.dragController != null) {
                            // start dragging: a copy of the tile is laid out over the original
                            final DynamicGridLayout.DragController controller = tileGrid.dragController;
                            controller.draggedView = view;
                            controller.dragView = ((DynamicGridLayout.DraggableTile) view).createDragCopy(false);
                            controller.draggedWidth = view.getMeasuredWidth();
                            controller.draggedHeight = view.getMeasuredHeight();
                            controller.setDragging(true);
                            int left = view.getLeft();
                            int top = view.getTop();
                            // Lays the drag copy over the original tile, shifted by the
                            // controller's drag offsets.
                            controller.dragView.layout(left + controller.dragOffsetX, top + controller.dragOffsetY,
                                    view.getRight() + controller.dragOffsetX, view.getBottom() + controller.dragOffsetY);
                            // The copy is added invisible and shown after 20 ms, while the
                            // original is hidden only after 100 ms, so the copy is on screen
                            // before the original disappears.
                            controller.dragView.setVisibility(View.INVISIBLE);
                            controller.container.addView(controller.dragView);
                            FlipboardManager.postDelayed2(20L, new Runnable() {
                                @Override
                                public void run() {
                                    controller.dragView.setVisibility(View.VISIBLE);
                                }
                            });
                            FlipboardManager.postDelayed2(100L, new Runnable() {
                                @Override
                                public void run() {
                                    view.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
                });
            }
            return true;
        }
    };

    @Override
    public final void setState(DynamicGridLayout.TileState state, boolean animate) {
        if (this.state != state) {
            this.state = state;
            int duration = animate ? 350 : 0;
            this.state = state;
            switch (state) {
                case editing:
                    deleteImage.setVisibility(View.VISIBLE);
                    deleteImage.bringToFront();
                    new FloatAnimator.ScaleAnimator(this, 0.97F, duration);
                    break;
                case dragging:
                    deleteImage.setVisibility(View.VISIBLE);
                    deleteImage.bringToFront();
                    new FloatAnimator.ScaleAnimator(this, 1.1F, duration);
                    break;
                default:
                    new FloatAnimator.ScaleAnimator(this, 1.0F, duration);
                    deleteImage.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * The spinner shows only while the tile is visible and either a pending tile is waiting or the
     * section is updating; visibility is written only when it changes.
     */
    final void updateBusyView() {
        int busyVisibility = busyView.getVisibility();
        int newVisibility = visible && (pendingTile != null || section.updating.get()) ? View.VISIBLE : View.INVISIBLE;
        if (busyVisibility != newVisibility) {
            busyView.setVisibility(newVisibility);
        }
    }

    /**
     * Runs from both constructors. busyView must exist before addNextTile, because addNextTile
     * calls updateBusyView, while deleteImage is created afterwards, which is why addNextTile
     * null-checks it.
     */
    private void initViews() {
        setClipChildren(false);
        setWillNotDraw(false);
        setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.rich_item_white_selector, null));
        // The copy constructor has already set the item from the source tile, so it is only read
        // from the section when still null.
        if (currentTocItem == null) {
            getCurrentTOCItem();
        }

        busyView = new FLBusyView(getContext());
        busyView.setIndeterminate(true);
        busyView.getIndeterminateDrawable().setColorFilter(ColorUtil.createColorFilter(-1));
        busyView.setVisibility(INVISIBLE);
        addNextTile();

        if (isDraggable()) {
            setOnLongClickListener(longClickListener);
            deleteImage = new ImageView(getContext());
            int padding = getContext().getResources().getDimensionPixelSize(R.dimen.toc_tile_delete_button_padding);
            // Padding is added only on the right and bottom.
            deleteImage.setPadding(deleteImage.getPaddingLeft(), deleteImage.getPaddingTop(), padding, padding);
            deleteImage.setImageResource(R.drawable.remove);
            // Layout params use the drawable's intrinsic size, but onMeasure later forces
            // intrinsic size plus padding.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(deleteImage.getDrawable().getIntrinsicWidth(), deleteImage.getDrawable().getIntrinsicHeight());

            deleteImage.setLayoutParams(params);
            // When the grid reports isShowingPage, the tap removes the section from the user. If
            // an account is linked to the section's remote id, it also asks whether to sign out of
            // that service: yes unlinks the service and no only dismisses the dialog. Otherwise
            // the tap opens the section. The context must be a FlipboardActivity for the dialog
            // casts.
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if (!FlipboardManager.isTouchDisabled()) {
                        if (getPageFlipper().isShowingPage()) {
                            getUser().removeSection(section);
                            final Account account = FlipboardManager.instance.getUser().getAccount(section.tocSection.getRemoteid());
                            if (account != null) {
                                AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(getContext())
                                        .setTitle(getContext().getString(R.string.tile_removal_sign_out_title_format));
                                String format = getContext().getString(R.string.tile_removal_sign_out_msg_format);
                                builder = builder.setMessage(StringUtil.format(format,
                                        FlipboardManager.instance.getConfigService(String.valueOf(account.getService())).getName()));
                                builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        ((FlipboardActivity) getContext()).dismissDialog(dialog);
                                    }
                                });
                                builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        FlipboardManager.instance.unlinkService(section.tocSection.getRemoteid());
                                        ((FlipboardActivity) getContext()).dismissDialog(dialog);
                                    }
                                });
                                ((FlipboardActivity) getContext()).showDialog(builder);
                            }
                        } else {
                            NavigationHelper.openSection(getContext(), section, "toc");
                        }
                    }
                }
            });
            deleteImage.setVisibility(View.GONE);
            addView(deleteImage);
        }
        addView(busyView);
        setOnClickListener(this);
    }

    /**
     * Reads the section's current tocItem; updateTile compares it by identity with the previous
     * item.
     */
    void getCurrentTOCItem() {
        currentTocItem = section.tocItem;
    }

    /**
     * Keeps one copy of the latest event for onClick and recycles the previous copy so at most one
     * is held.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (lastTouchEvent != null) {
            lastTouchEvent.recycle();
        }
        lastTouchEvent = MotionEvent.obtain(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View view) {
        // With no TileGrid ancestor, a click does nothing.
        TileGrid grid = getPageFlipper();
        if (grid != null) {
            if (grid.isShowingPage()) {
                // lastTouchEvent is a copy kept by dispatchTouchEvent and used once. A touch inside
                // the delete button's area at the top left is sent to the button instead of
                // flipping. A click with no touch flips.
                int touchX = lastTouchEvent != null ? (int) lastTouchEvent.getX() : Integer.MAX_VALUE;
                int touchY = lastTouchEvent != null ? (int) lastTouchEvent.getY() : Integer.MAX_VALUE;
                if (lastTouchEvent != null) {
                    lastTouchEvent.recycle();
                    lastTouchEvent = null;
                }
                if (deleteImage != null && touchX < deleteImage.getWidth() && touchY < deleteImage.getHeight()) {
                    deleteImage.performClick();
                } else {
                    grid.flipToPage();
                }
            } else {
                // Outside the showing-page mode, a click opens the section unless touch is
                // disabled.
                if (!FlipboardManager.isTouchDisabled()) {
                    NavigationHelper.openSection(getContext(), this.section, "toc");
                }
            }
        }
    }

    /**
     * Both tile views get the container's own specs. The delete button is forced to its drawable
     * size plus padding, for example a 40 px drawable with 8 px padding gives 48 x 48. The spinner
     * is a fixed square, and the container takes the spec sizes whatever their mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (currentTile != null) {
            currentTile.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (pendingTile != null) {
            pendingTile.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (deleteImage != null) {
            Drawable deleteDrawable = deleteImage.getDrawable();
            int padding = getContext().getResources().getDimensionPixelSize(R.dimen.toc_tile_delete_button_padding);
            int width = deleteDrawable.getIntrinsicWidth() + padding;
            int height = deleteDrawable.getIntrinsicHeight() + padding;
            deleteImage.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        if (busyView != null) {
            int size = MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelSize(R.dimen.toc_tile_spinner), MeasureSpec.EXACTLY);
            busyView.measure(size, size);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Tiles fill the whole container. The delete button is shifted up and left by 0.029999971 / 2
     * of the measured size; for a 300 px wide tile that is (int) 4.49 = 4 px, so it is laid out
     * from -4. The spinner sits 10 px in from the bottom-right corner; with a 300 px width and a
     * 32 px spinner, x is 258.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (currentTile != null) {
            currentTile.layout(0, 0, r - l, b - t);
        }
        if (pendingTile != null) {
            pendingTile.layout(0, 0, r - l, b - t);
        }
        if (deleteImage != null) {
            int w = deleteImage.getMeasuredWidth();
            int h = deleteImage.getMeasuredHeight();
            int x = (int) (getMeasuredWidth() * 0.029999971F / 2.0F);
            int y = (int) (getMeasuredHeight() * 0.029999971F / 2.0F);
            deleteImage.layout(-x, -y, -x + w, -y + h);
        }
        if (busyView != null) {
            int w = busyView.getMeasuredWidth();
            int h = busyView.getMeasuredHeight();
            int x = r - l - (w + 10);
            int y = b - t - (h + 10);
            busyView.layout(x, y, x + w, y + h);
        }
    }

    /**
     * Hover is forwarded only when a current tile exists and a listener has been set.
     */
    @Override
    public void onHoverChanged(boolean hovering) {
        tocLogger.log(" Tile Container send hover Changed event at Section - " + section.getDisplayTitle());
        if (getCurrentTile() != null) {
            if (hovering) {
                if (sPenHoverListener != null) {
                    tocLogger.log(" Tile Container send hover ENTER event at Section - " + section.getDisplayTitle());
                    sPenHoverListener.onHoverEnter(this);
                }
            } else {
                if (sPenHoverListener != null) {
                    tocLogger.log(" Tile Container send hover exit event at Section " + section.getDisplayTitle());
                    sPenHoverListener.onHoverExit(this);
                }
            }
        }
    }

    private SPenHoverListener sPenHoverListener;

    public void setSPenHoverListener(SPenHoverListener listener) {
        this.sPenHoverListener = listener;
    }

    /**
     * Every handled message is moved to the main thread. IN_PROGRESS also calls show() on
     * currentTile, which must be non-null by then; message types not listed are ignored.
     */
    @Override
    public void onChanged(Section section, Section.SectionMessageType type, Object arg) {
        switch (type) {
            case IN_PROGRESS:
                FlipboardManager.instance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        updateBusyView();
                        currentTile.show();
                    }
                });
                break;
            case END_UPDATE:
                FlipboardManager.instance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        updateBusyView();
                    }
                });
                break;
            case NEW_TOC_ITEM:
                FlipboardManager.instance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTile();
                    }
                });
                break;
        }
    }

    /**
     * If the section now has no item, the current tile is refreshed in place. A different item,
     * compared by identity, starts a new pending tile, and the same item does nothing.
     */
    final void updateTile() {
        FeedItem old = currentTocItem;
        getCurrentTOCItem();
        if (this.currentTocItem == null) {
            this.currentTile.refresh();
        } else if (old != this.currentTocItem) {
            addNextTile();
        }
    }

    /**
     * Only a tile inside a TOCPage observes its section and refreshes on attach; notAttached
     * records the result for onDetachedFromWindow.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        notAttached = getTocPage() == null;
        if (!notAttached) {
            section.addObserver(this);
            updateTile();
            updateBusyView();
        }
    }

    @Override
    public final boolean setVisible(boolean v) {
        visible = v;
        updateBusyView();
        return visible;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!notAttached) {
            section.removeObserver(this);
        }
        visible = false;
    }

    /**
     * Calls for tiles that are no longer pending are ignored. The tile is swapped in directly when
     * nothing real is shown yet or the TOCPage holds a latest section preview. Otherwise only the
     * first call that moves pendingFlip from false to true tries flipTile.
     */
    public final void onTileLoaded(final TocColors tile) {
        if (pendingTile == tile) {
            boolean latestSectionPreviewValid = getTocPage() != null && getTocPage().getLatestSectionPreview() != null;
            if (currentTile == null || currentTile.item == null || latestSectionPreviewValid) {
                FlipboardManager.instance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // the pending tile may have been replaced in the meantime
                        if (pendingTile == tile) {
                            pendingTile.setVisibility(View.VISIBLE);
                            if (currentTile != null) {
                                removeView(currentTile);
                            }
                            currentTile = pendingTile;
                            pendingTile = null;
                            updateBusyView();
                        }
                    }
                });
            } else if (pendingFlip.compareAndSet(false, true)) {
                flipTile();
            }
        }
    }

    /**
     * Retries a pending flip 350 ms later when the grid is not showing a page; it needs a TileGrid
     * ancestor, since getPageFlipper() is dereferenced.
     */
    final void processPendingTileFlip() {
        if (pendingFlip.get() && !getPageFlipper().isShowingPage()) {
            if (tocPageLogger.enabled) {
                TOCPage page = getTocPage();
                tocPageLogger.debug("Calling processPendingTileFlip, pendingFlip: %s, page %s, visible %s",
                        true, page.pageIndex, CoverViewBase.isVisible(page));
            }
            FlipboardManager.instance.scheduleObservable(350L, new Runnable() {
                @Override
                public void run() {
                    flipTile();
                }
            });
        }
    }

    /**
     * Flips only when the TOCPage exists and is visible, and the grid exists, is not showing a
     * page and has no running flips. Otherwise pendingFlip stays set for processPendingTileFlip.
     * On success the fields swap at once, while the old view is removed only in onDone after the
     * flip animation.
     */
    final void flipTile() {
        TOCPage tocPage = getTocPage();
        boolean showing = tocPage != null && CoverViewBase.isVisible(tocPage);
        if (showing) {
            TileGrid grid = getPageFlipper();
            showing = grid == null ? false : grid.isShowingPage() ? false : grid.getRunningFlips() > 0 ? false : true;
        }
        if (showing) {
            if (pendingFlip.compareAndSet(true, false)) {
                final TocColors oldTile = currentTile;
                final TocColors newTile = pendingTile;
                if (newTile != null) {
                    FlipboardManager.instance.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            currentTile = newTile;
                            pendingTile = null;
                            updateBusyView();
                            TileGrid grid = getPageFlipper();
                            if (grid != null && getTocPage() != null) {
                                // The TOCPage's parent must be a FlippingContainer for this cast.
                                FlippingContainer c = (FlippingContainer) getTocPage().getParent();
                                Runnable onDone = new Runnable() {
                                    @Override
                                    public void run() {
                                        newTile.setVisibility(View.VISIBLE);
                                        if (oldTile != null) {
                                            removeView(oldTile);
                                        }
                                    }
                                };
                                grid.flipTileIn(newTile, oldTile, c, onDone);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Overridable factory; addNextTile passes true, so the new tile fades in, whenever a current
     * tile already exists.
     */
    protected TocColors createTile(boolean animateWithFade) {
        return new TocColors(this, offsetX, offsetY, animateWithFade);
    }

    /**
     * Must run on the UI thread. The new tile is added invisible, then the spinner and delete
     * button are brought back in front of it, and any older pending tile is removed and replaced.
     * If nothing real is shown, the tile is treated as loaded at once; otherwise the swap waits
     * for a later onTileLoaded call with this tile.
     */
    private void addNextTile() {
        FlipboardUtils.checkUiThread("TileContainer:setNextTile");
        TocColors newTile = createTile(currentTile != null);
        // Resetting offsetX means offsets copied from a source tile reach only the first tile
        // created.
        offsetX = -1;
        newTile.setVisibility(View.INVISIBLE);
        addView(newTile);
        if (busyView != null) {
            busyView.bringToFront();
        }
        if (deleteImage != null) {
            deleteImage.bringToFront();
        }
        if (pendingTile != null) {
            removeView(pendingTile);
        }
        pendingTile = newTile;
        updateBusyView();
        if (currentTile == null || currentTile.item == null) {
            onTileLoaded(newTile);
        }
    }

    public View getDeleteImage() {
        return deleteImage;
    }

    public TocColors getCurrentTile() {
        return currentTile;
    }

    /**
     * A non-draggable closing tile with no delete button and no drag copy; only editing shrinks it
     * to 0.97, and every other state, dragging included, returns it to 1.0.
     */
    public static final class MoreTile extends FrameLayout implements DynamicGridLayout.DraggableTile, FloatAnimator.Scalable {
        private MoreTileLabel label;
        DynamicGridLayout.TileState state = DynamicGridLayout.TileState.normal;
        private float scale = 1f;

        public MoreTile(Context context) {
            super(context);
            label = new MoreTileLabel(context);
            addView(label);
            setWillNotDraw(false);
        }

        @Override
        public final float getScale() {
            return scale;
        }

        /**
         * Unlike TileContainer, it invalidates only itself, since it draws nothing outside its
         * bounds.
         */
        @Override
        public final void setScale(float scale) {
            this.scale = scale;
            invalidate();
        }

        @Override
        public final boolean isDraggable() {
            return false;
        }

        @Override
        public final void setState(DynamicGridLayout.TileState state, boolean animate) {
            if (this.state != state) {
                this.state = state;
                int duration = animate ? 350 : 0;
                switch (state) {
                    case editing:
                        new FloatAnimator.ScaleAnimator(this, 0.97F, duration);
                        break;
                    default:
                        new FloatAnimator.ScaleAnimator(this, 1.0F, duration);
                        break;
                }
            }
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            if (scale != 1f) {
                canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
            }
            super.onDraw(canvas);
        }

        public final void setCount(int count) {
            label.setCount(count);
        }

        @Override
        public final View createDragCopy(boolean enableActions) {
            return null;
        }

        /**
         * Fills its parent, and its text is chosen at measure time from count.
         */
        public static final class MoreTileLabel extends RelativeLayout implements View.OnClickListener {
            protected FLStaticTextView titleView;
            private int count;

            public MoreTileLabel(Context context) {
                super(context);
                setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                setBackgroundColor(ContextCompat.getColor(context, R.color.more_tile_background));
                titleView = new FLStaticTextView(context, null);
                LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                titleView.setLayoutParams(params);
                int fontSize = getResources().getDimensionPixelSize(R.dimen.toc_tile_title_size);
                // The font is 2 dp smaller than the tile title size; unit 0 in setTextSize means
                // raw pixels.
                fontSize -= ViewUtil.dpToPx(2.0f, context);
                titleView.setTextSize(0, fontSize);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.more_tile_text));
                titleView.setPadding(0, 0, 10, 0);
                addView(titleView);

                // Added after the title, so the border draws above it.
                View border = new View(context);
                border.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                border.setBackgroundResource(R.drawable.tile_border);
                addView(border);
                setOnClickListener(this);
            }

            /**
             * requestLayout makes onMeasure run again, which rewrites the text for the new count.
             */
            final void setCount(int count) {
                this.count = count;
                requestLayout();
            }

            /**
             * When the grid is showing a page, a tap flips back to it; otherwise it opens the
             * content drawer, which needs the context to be an Activity.
             */
            @Override
            public final void onClick(View v) {
                if (!FlipboardManager.isTouchDisabled()) {
                    TileGrid parent = ViewUtil.findAncestor(this, TileGrid.class);
                    if (parent != null && parent.isShowingPage()) {
                        parent.flipToPage();
                    } else {
                        ContentDrawerTabletActivity.start((Activity) getContext(), "content_drawer_category_favorites", "toc");
                    }
                }
            }

            @Override
            protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // For example, a count of 5 formats toc_n_more_format with 5; zero or a negative
                // count shows the plain more label.
                if (count > 0) {
                    titleView.setText(StringUtil.format(getResources().getString(R.string.toc_n_more_format), count));
                } else {
                    titleView.setText(getResources().getString(R.string.more_button));
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
