package flipboard.gui.firstrun;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FirstRunSection;

/**
 * The first-launch category tiles of one page, three to a row: a tap picks a category or drops
 * it, and a picked tile shows its overlay (R.id.first_run_tile_overlay) and a bold title.
 */
public class SelectCategoriesGrid extends ViewGroup {
    private static final int COLUMNS = 3;

    /** Tiles of this grid show no overlay at all (the picked state is the bold title alone). */
    public boolean hideTileOverlay;

    public SelectCategoriesGrid(Context context) {
        super(context);
    }

    public SelectCategoriesGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setTileSelected(Context context, View tile, FLStaticTextView title, FirstRunSection section, boolean selected) {
        tile.setSelected(selected);
        View overlay = tile.findViewById(R.id.first_run_tile_overlay);
        if (overlay != null && overlay.getVisibility() != View.GONE) {
            overlay.setAlpha(selected ? 1f : 0f);
        }
        if (title != null) {
            title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        tile.setContentDescription(section.title);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int tileSize = width / COLUMNS;
        int spec = MeasureSpec.makeMeasureSpec(tileSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(spec, spec);
        }
        int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
        setMeasuredDimension(width, resolveSize(rows * tileSize, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int tileSize = (r - l) / COLUMNS;
        for (int i = 0; i < getChildCount(); i++) {
            int left = (i % COLUMNS) * tileSize;
            int top = (i / COLUMNS) * tileSize;
            getChildAt(i).layout(left, top, left + tileSize, top + tileSize);
        }
    }
}
