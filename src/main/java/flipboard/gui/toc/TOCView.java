package flipboard.gui.toc;

import android.content.Context;
import android.widget.ViewFlipper;

import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.Log2;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents screen: the user's sections as tiles, a page of them at a time, in the user's
 * order.
 */
public class TOCView extends ViewFlipper {
    public static final Log2 log = Log2.create("toc");
    static final int COLUMNS = 3;
    static final int TILES_PER_PAGE = 6;

    private final List<TOCPage> pages = new ArrayList<>();
    private boolean sidebarOpen;

    public TOCView(Context context) {
        super(context);
        refresh(true);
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
        removeAllViews();
        pages.clear();
        for (int i = 0; i < sections.size(); i += TILES_PER_PAGE) {
            TOCPage page = new TOCPage(getContext(), pages.size(), sections.subList(i, Math.min(i + TILES_PER_PAGE, sections.size())));
            pages.add(page);
            addView(page);
        }
        setCurrentViewIndex(current);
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
        }
    }

    public boolean isSidebarOpen() {
        return sidebarOpen;
    }

    public void closeSidebar() {
        sidebarOpen = false;
    }
}
