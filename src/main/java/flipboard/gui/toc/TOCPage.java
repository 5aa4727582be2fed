package flipboard.gui.toc;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.service.Section;
import flipboard.util.Log2;
import flipboard.util.NavigationHelper;

import java.util.List;

/**
 * One page of the contents screen: a grid of tiles, one per section, each opening its section.
 * Offline, the tiles are dimmed.
 */
public class TOCPage extends GridLayout {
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
            TextView tile = new TextView(context);
            tile.setText(section.getTitle());
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(padding, padding, padding, padding);
            tile.setBackgroundResource(R.color.background_light);
            tile.setTextColor(getResources().getColor(R.color.black));
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationHelper.openSection(v.getContext(), section, "toc");
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(spec(UNDEFINED, 1f), spec(UNDEFINED, 1f));
            params.setMargins(padding, padding, padding, padding);
            addView(tile, params);
        }
    }

    /** The sections whose tiles the page shows, in order. */
    public List<Section> getSections() {
        return sections;
    }

    public void setConnected(boolean connected) {
        setAlpha(connected ? 1f : 0.5f);
    }
}
