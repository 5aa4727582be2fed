/*
 * Pressing any keyboard action in the box calls search, which records the trimmed query, empties
 * the list and asks FlipboardManager for results through a callback. Item results from that
 * callback go into a list owned by that one call, and category results are ignored. When the
 * search finishes, the list is posted to the main thread and shown only if the finished query
 * still equals the latest one, so a slower older search cannot replace newer rows. Tapping a row
 * opens its section through SearchListItem.open.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.ContentDrawerListItemBase;
import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.NavigationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A search box over the list of what the server found for it: sections and items, each row
 * opening its section. An empty query searches nothing.
 */
public class FLSearchView extends LinearLayout implements AdapterView.OnItemClickListener {
    public final EditText searchBox;
    public final ListView resultList;
    /**
     * Owns the rows; getResults and onItemClick read its list directly.
     */
    private final ResultAdapter adapter = new ResultAdapter();
    /** The query whose results are shown; results of an older query are dropped. */
    private String query;

    public FLSearchView(Context context) {
        this(context, null);
    }

    public FLSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        searchBox = new EditText(context);
        searchBox.setId(R.id.search_box);
        searchBox.setSingleLine(true);
        searchBox.setHint(R.string.search_hint);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Every editor action, whatever its id, runs the search; returning true marks the action
        // as handled.
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getText().toString());
                return true;
            }
        });
        addView(searchBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        resultList = new ListView(context);
        resultList.setId(R.id.search_results);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(this);
        addView(resultList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Asks the server for the query's sections and items; a blank query does nothing. */
    public void search(String text) {
        // Null counts as empty, and trimming makes "  news " search for "news".
        final String q = text == null ? "" : text.trim();
        if (q.isEmpty()) {
            return;
        }
        // Set before the request so that the finish check compares each result's query against the
        // latest search.
        query = q;
        // Old rows are cleared at once; a blank query returned above, so it leaves the shown rows
        // in place.
        adapter.setItems(new ArrayList<SearchListItem>());
        // Each call fills its own list, so rows from two overlapping searches never mix.
        final List<SearchListItem> found = new ArrayList<>();
        FlipboardManager.instance.search(FlipboardManager.instance.getUser(), q, FlapApi.SearchType.TYPE_DEFAULT, new FlapApi.SearchCallback() {
            @Override
            public void onSearchItem(String query, SearchResultItem result) {
                // The view's context must be an Activity, since the row keeps it to start the
                // section screen.
                found.add(new SearchListItem((Activity) getContext(), result));
            }

            @Override
            public void onCategoryResults(String query, List<SearchResultCategory> results) {
            }

            @Override
            public void onCategoryResultsPage(String query, List<SearchResultCategory> results, String seeMoreUrl) {
            }

            @Override
            public void onSearchError(Throwable throwable, String query, long requestId) {
                // A failure is only logged; the rows emptied when this search began are not
                // brought back.
                FlipboardManager.log.warning("search failed: %s", throwable);
            }

            @Override
            public void onSearchFinished(final String query, long requestId) {
                // The adapter is changed on the main thread because notifyDataSetChanged updates
                // the ListView.
                FlipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // If "a" is searched and then "ab", and "a" finishes last, the field holds
                        // "ab", so the "a" rows are dropped.
                        if (query.equals(FLSearchView.this.query)) {
                            adapter.setItems(found);
                        }
                    }
                });
            }
        });
    }

    /** The rows shown. */
    public List<SearchListItem> getResults() {
        // The adapter's live list, not a copy; each new search replaces it.
        return adapter.items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's list directly, since no header rows are added to the
        // list.
        adapter.items.get(position).open();
    }

    /**
     * A found section or item (item type 9): its title under its category, opening its section.
     */
    public static class SearchListItem extends ContentDrawerListItemBase {
        final Activity activity;
        public final SearchResultItem result;

        /**
         * Title, category (as the description) and service are copied into the base fields that
         * the row text reads.
         */
        public SearchListItem(Activity activity, SearchResultItem result) {
            this.activity = activity;
            this.result = result;
            this.title = result.title;
            this.description = result.category;
            this.service = result.service;
        }

        /** Opens the section, adding it to the user's sections first so that its screen finds it. */
        public void open() {
            Section section = new Section(result);
            // The section is added only when the user has none with that remote id, so repeated
            // taps add no duplicates.
            if (FlipboardManager.instance.getUser().findSection(section.tocSection.getRemoteid()) == null) {
                FlipboardManager.instance.getUser().addSection(section);
            }
            activity.startActivity(NavigationHelper.createSectionIntent(activity, section.tocSection.getRemoteid(), "search"));
        }

        @Override
        public int getItemType() {
            return 9;
        }
    }

    private class ResultAdapter extends BaseAdapter {
        List<SearchListItem> items = new ArrayList<>();

        void setItems(List<SearchListItem> items) {
            // Keeps the given list itself, so later changes to it show up on the next redraw.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public SearchListItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused only when it is already a FLStaticTextView.
            FLStaticTextView row = convertView instanceof FLStaticTextView ? (FLStaticTextView) convertView : new FLStaticTextView(getContext());
            // Padding is set on every bind, so new and recycled rows look the same.
            int padding = getResources().getDimensionPixelSize(R.dimen.content_drawer_row_padding);
            row.setPadding(padding, padding, padding, padding);
            SearchListItem item = getItem(position);
            row.setText(item.getTitle() + "\n" + item.getDescription());
            return row;
        }
    }
}
