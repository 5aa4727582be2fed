package flipboard.gui.toc;

import android.content.Context;
import android.widget.ViewFlipper;

import flipboard.app.flipping.FlippingContainer;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.toolbox.DataObservable;
import flipboard.util.Log2;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents screen: the user's sections as tiles, a page of them at a time, in the user's
 * order. Each page sits in a container with a layer over it where a dragged tile is drawn. When
 * the user's sections change (a sync), the pages are laid out again, still edited if they were.
 */
public class TOCView extends ViewFlipper {
    public static final Log2 log = Log2.create("toc");
    static final int COLUMNS = 3;
    static final int TILES_PER_PAGE = 6;

    private final List<TOCPage> pages = new ArrayList<>();
    private boolean sidebarOpen;
    private final DataObservable<SectionManager, SectionManager.AccountEvent, Object> userObserver =
            new DataObservable<SectionManager, SectionManager.AccountEvent, Object>() {
                @Override
                public void onChanged(SectionManager user, SectionManager.AccountEvent event, Object data) {
                    if (event == SectionManager.AccountEvent.SYNC_SUCCEEDED) {
                        FlipboardManager.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                refresh(false);
                            }
                        });
                    }
                }
            };

    public TOCView(Context context) {
        super(context);
        refresh(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FlipboardManager.instance.getUser().addObserver(userObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        FlipboardManager.instance.getUser().removeObserver(userObserver);
        super.onDetachedFromWindow();
    }

    /**
     * Lays the user's sections out on pages again, keeping the page shown; without force only
     * when the sections changed since the last layout.
     */
    public void refresh(boolean force) {
        List<Section> sections = new ArrayList<>(FlipboardManager.instance.getUser().sections);
        if (!force && sections.equals(shownSections())) {
            return;
        }
        int current = getCurrentViewIndex();
        boolean editing = current < pages.size() && pages.get(current).isEditing();
        removeAllViews();
        pages.clear();
        for (int i = 0; i < sections.size(); i += TILES_PER_PAGE) {
            TOCPage page = new TOCPage(getContext(), pages.size(), sections.subList(i, Math.min(i + TILES_PER_PAGE, sections.size())));
            FlippingContainer container = new FlippingContainer(getContext(), pages.size());
            container.addView(page);
            DynamicGridLayout.DragLayer dragLayer = new DynamicGridLayout.DragLayer(getContext());
            container.addView(dragLayer);
            page.dragController = page.new DragController(dragLayer);
            pages.add(page);
            addView(container);
        }
        setCurrentViewIndex(current);
        if (editing && !pages.isEmpty()) {
            pages.get(getCurrentViewIndex()).setEditing(true);
        }
    }

    private List<Section> shownSections() {
        List<Section> shown = new ArrayList<>();
        for (TOCPage page : pages) {
            shown.addAll(page.getSections());
        }
        return shown;
    }

    public List<TOCPage> getPages() {
        return pages;
    }

    public int getCurrentViewIndex() {
        return getDisplayedChild();
    }

    /** Shows the page at the index, or the last page when there are fewer. */
    public void setCurrentViewIndex(int index) {
        if (!pages.isEmpty()) {
            setDisplayedChild(Math.max(0, Math.min(index, pages.size() - 1)));
            for (TOCPage page : pages) {
                page.setTilesVisible(page.pageIndex == getDisplayedChild());
            }
        }
    }

    public boolean isSidebarOpen() {
        return sidebarOpen;
    }

    public void closeSidebar() {
        sidebarOpen = false;
    }
}
