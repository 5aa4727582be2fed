/*
 * Supplies a SectionItem that only inflates the flagged_item layout and returns it from getView;
 * binding does nothing, and it reports no item, no child views and no playable content.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;

public final class FlaggedItemView implements SectionItem {
    final View view;

    public FlaggedItemView(Context context, ViewGroup parent) {
        // Inflated without attaching, so the caller decides where the view goes; parent only
        // supplies layout parameters.
        view = LayoutInflater.from(context).inflate(R.layout.flagged_item, parent, false);
    }

    @Override
    public final void bind(Section section, FeedItem item) {}

    @Override
    public final FeedItem getItem() {return null;}

    @Override
    public final View getView() {
        return view;
    }

    @Override
    public final View getChildView(int index) {
        return null;
    }

    @Override
    public final void setChildClickListener(int index, View.OnClickListener listener) {

    }

    @Override
    public final boolean isChildVisible(int index) {
        return false;
    }

    @Override
    public final boolean isPlayable() {return false;}
}
