package flipboard.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.CarouselCard;

import java.util.ArrayList;
import java.util.List;

/**
 * One list of the content guide (layout content_drawer_menu): a header, the rows, and the empty
 * state shown when a folder has nothing. Until rows arrive, the loading indicator shows.
 */
public class ContentDrawerView extends LinearLayout {
    public final Adapter adapter = new Adapter();
    public ListView listView;
    public String title;
    public String description;
    public boolean hasContent = true;
    public String serviceId;
    public String pageKey;
    private FLStaticTextView titleView;
    private FLStaticTextView descriptionView;

    public ContentDrawerView(Context context) {
        super(context);
    }

    public ContentDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (FLStaticTextView) findViewById(R.id.content_drawer_menu_title);
        descriptionView = (FLStaticTextView) findViewById(R.id.content_drawer_menu_description);
        listView = (ListView) findViewById(R.id.content_drawer_menu_list);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.empty_container));
    }

    public void setTitles(String title, String description) {
        this.title = title;
        this.description = description;
        show(titleView, title);
        show(descriptionView, description);
    }

    /** The list's header: the folder's title and the line under it. */
    public void setHeader(String title, String description) {
        setTitles(title, description);
    }

    public void setItems(List<ContentDrawerListItem> items) {
        adapter.setItems(items);
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    /** Without content, the empty state shows in place of the list. */
    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
        findViewById(R.id.no_content).setVisibility(hasContent ? View.GONE : View.VISIBLE);
        if (!hasContent) {
            findViewById(R.id.empty_container).setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
    }

    /** The text of the empty state; null shows none. */
    public void setEmptyMessage(String message) {
        show((FLStaticTextView) findViewById(R.id.no_content_description), message);
    }

    /** The folder turned out to have nothing: the empty state replaces the loading indicator. */
    public void showEmpty() {
        setHasContent(false);
    }

    private static void show(FLStaticTextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The rows: headers in bold, other rows with their name (a carousel with its sections' titles).
     */
    public class Adapter extends BaseAdapter {
        private List<ContentDrawerListItem> items = new ArrayList<>();
        /** Set when the guide was opened from Explore. */
        public boolean openedFromDiscovery;

        public void setItems(List<ContentDrawerListItem> items) {
            this.items = items == null ? new ArrayList<ContentDrawerListItem>() : new ArrayList<>(items);
            notifyDataSetChanged();
        }

        public List<ContentDrawerListItem> getItems() {
            return items;
        }

        /** The rows of a list's first page; pageKey asks the server for the page after them. */
        public void setItems(List<ContentDrawerListItem> items, String pageKey) {
            ContentDrawerView.this.pageKey = pageKey;
            setItems(items);
        }

        public void addItem(ContentDrawerListItem item) {
            items.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ContentDrawerListItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position).getItemType() != 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FLStaticTextView row = convertView instanceof FLStaticTextView ? (FLStaticTextView) convertView : new FLStaticTextView(getContext());
            int padding = getResources().getDimensionPixelSize(R.dimen.content_drawer_row_padding);
            row.setPadding(padding, padding, padding, padding);
            ContentDrawerListItem item = getItem(position);
            row.setTypeface(null, item.getItemType() == 0 ? Typeface.BOLD : Typeface.NORMAL);
            row.setText(label(item));
            return row;
        }

        private String label(ContentDrawerListItem item) {
            if (item instanceof CarouselCard && ((CarouselCard) item).sections != null) {
                StringBuilder titles = new StringBuilder();
                for (ConfigSection section : ((CarouselCard) item).sections) {
                    titles.append(titles.length() == 0 ? "" : " · ").append(section.getTitle());
                }
                return titles.toString();
            }
            String name = item.getName() != null ? item.getName() : item.getTitle();
            return item.getDescription() == null || item.getItemType() == 0 ? name : name + "\n" + item.getDescription();
        }
    }
}
