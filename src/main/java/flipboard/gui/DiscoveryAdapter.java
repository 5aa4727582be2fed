/*
 * Turns a mixed list of rows into views for a ListView. Rows are either a carousel card or plain
 * text. A carousel card becomes a Carousel holding one bold page per section, and the last one
 * made is kept in carouselView. Any other row becomes a text view whose label depends on its type:
 * a header with a guide switcher, a section whose brick groups up to three sections, or any other
 * list item.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ViewFlipper;

import flipboard.app.R;
import flipboard.model.Brick;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.DualBrick;
import flipboard.model.TripleBrick;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of Explore and of the services drawer: the spotlight carousel, headers (with the guide's
 * edition when they offer to switch it), and sections, several to a row when grouped into bricks.
 */
public class DiscoveryAdapter extends BaseAdapter {
    /**
     * The two view types, so the ListView only hands back a carousel to be reused for a carousel
     * row.
     */
    private static final int TYPE_CAROUSEL = 0;
    private static final int TYPE_ROW = 1;

    private final Context context;
    private List<?> items = new ArrayList<>();
    /** The spotlight carousel, once a carousel row has been made. */
    public Carousel carouselView;

    public DiscoveryAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<?> items) {
        // Null becomes an empty list. Otherwise the caller's own list is used, so later changes to
        // it appear on the next notify.
        this.items = items == null ? new ArrayList<>() : items;
        notifyDataSetChanged();
    }

    public Object getListItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // This must match the values getItemViewType returns, 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof CarouselCard ? TYPE_CAROUSEL : TYPE_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.content_drawer_row_padding);
        if (item instanceof CarouselCard) {
            Carousel carousel = convertView instanceof Carousel ? (Carousel) convertView : new Carousel(context);
            // A reused carousel still holds the pages of the row it showed before.
            carousel.removeAllViews();
            for (ConfigSection section : ((CarouselCard) item).sections) {
                FLStaticTextView page = new FLStaticTextView(context);
                page.setPadding(padding, padding, padding, padding);
                page.setTypeface(null, Typeface.BOLD);
                page.setText(section.getTitle());
                carousel.addView(page);
            }
            // The carousel bound most recently, so the caller can start and stop its flipping.
            carouselView = carousel;
            return carousel;
        }
        FLStaticTextView row = convertView instanceof FLStaticTextView ? (FLStaticTextView) convertView : new FLStaticTextView(context);
        row.setPadding(padding, padding, padding, padding);
        // Item type 0 marks a header, drawn in bold; rows that are not list items are never bold.
        boolean header = item instanceof ContentDrawerListItem && ((ContentDrawerListItem) item).getItemType() == 0;
        row.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
        row.setText(label(item));
        return row;
    }

    private static String label(Object item) {
        if (item instanceof ContentDrawerListItemHeaderWithGuideSwitcher) {
            ContentDrawerListItemHeaderWithGuideSwitcher header = (ContentDrawerListItemHeaderWithGuideSwitcher) item;
            // A header with title "News" and a switch titled "Edition" reads "News · Edition".
            return header.getTitle() + " · " + header.guideSwitch.getTitle();
        }
        if (item instanceof ConfigSection) {
            ConfigSection section = (ConfigSection) item;
            // A triple brick with sections A, B and C reads "A | B | C"; a column without a
            // section adds nothing.
            StringBuilder titles = new StringBuilder(section.getTitle());
            Brick brick = section.brick;
            if (brick instanceof DualBrick) {
                append(titles, ((DualBrick) brick).childBrick);
            } else if (brick instanceof TripleBrick) {
                append(titles, ((TripleBrick) brick).secondColumn);
                append(titles, ((TripleBrick) brick).thirdColumn);
            }
            return titles.toString();
        }
        // Rows of any other type show their toString.
        return item instanceof ContentDrawerListItem ? ((ContentDrawerListItem) item).getTitle() : String.valueOf(item);
    }

    private static void append(StringBuilder titles, Brick brick) {
        if (brick != null && brick.section != null) {
            titles.append(" | ").append(brick.section.getTitle());
        }
    }

    /**
     * The spotlight sections, one page each, turning by themselves while Explore is shown.
     */
    public static class Carousel extends ViewFlipper {
        public Carousel(Context context) {
            super(context);
        }

        public void startAutoScroll(long interval) {
            // The interval is cut to an int, as ViewFlipper expects, and sets how long each page
            // shows before the next.
            setFlipInterval((int) interval);
            startFlipping();
        }

        public void stopAutoScroll() {
            stopFlipping();
        }
    }
}
