package flipboard.gui.toc;

import android.content.Context;
import android.view.View;
import android.widget.GridLayout;

import flipboard.app.R;
import flipboard.service.Section;
import flipboard.util.Log2;

import java.util.List;

/**
 * One page of the contents screen: a grid of tiles (TileContainer), one per section, each opening
 * its section. Offline, the tiles are dimmed.
 */
public class TOCPage extends TileGrid {
    public static final Log2 log = Log2.create("tocpage");
    public static final Log2 hoverLog = Log2.create("tochover");

    public final int pageIndex;
    final List<Section> sections;

    public TOCPage(Context context, int pageIndex, List<Section> sections) {
        super(context);
        this.pageIndex = pageIndex;
        this.sections = sections;
        setColumnCount(TOCView.COLUMNS);
        int padding = getResources().getDimensionPixelSize(R.dimen.item_space);
        for (final Section section : sections) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(spec(UNDEFINED, 1f), spec(UNDEFINED, 1f));
            // A tile takes whatever size it is measured at, so it asks for none: the weights share the page out.
            params.width = 0;
            params.height = 0;
            params.setMargins(padding, padding, padding, padding);
            addView(new TileContainer(context, section), params);
        }
    }

    /** The sections whose tiles the page shows, in order. */
    public List<Section> getSections() {
        return sections;
    }

    public void setConnected(boolean connected) {
        setAlpha(connected ? 1f : 0.5f);
    }

    /** The page shows no preview of its latest section, so tiles flip their new content in. */
    public View getLatestSectionPreview() {
        return null;
    }

    /** Tells the tiles whether the page is on the screen (they show their spinners only then). */
    public void setTilesVisible(boolean visible) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TileContainer) {
                ((TileContainer) getChildAt(i)).setVisible(visible);
            }
        }
    }
}
