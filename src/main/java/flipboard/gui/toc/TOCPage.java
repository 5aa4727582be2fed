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
            // The weights share the page out; a tile (square, as TocGridTile measures it) is centred in its cell.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(spec(UNDEFINED, CENTER, 1f), spec(UNDEFINED, CENTER, 1f));
            params.setMargins(padding, padding, padding, padding);
            addView(new TileContainer(context, section), params);
        }
    }

    /** Each tile gets a square cell: the smaller of column width and row height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rows = Math.max(1, (getChildCount() + TOCView.COLUMNS - 1) / TOCView.COLUMNS);
        int side = Math.min(MeasureSpec.getSize(widthMeasureSpec) / TOCView.COLUMNS, MeasureSpec.getSize(heightMeasureSpec) / rows);
        for (int i = 0; i < getChildCount(); i++) {
            MarginLayoutParams params = (MarginLayoutParams) getChildAt(i).getLayoutParams();
            params.width = side - params.leftMargin - params.rightMargin;
            params.height = side - params.topMargin - params.bottomMargin;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
